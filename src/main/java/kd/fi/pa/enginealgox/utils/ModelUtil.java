package kd.fi.pa.enginealgox.utils;

import kd.bos.algo.DataType;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.model.impl.PADimensionModel;

/**
 * Dimension values as the rule engine reads them.
 */
public class ModelUtil {

    private ModelUtil() {
    }

    /**
     * The data type of a dimension's values from its dimension type code and value entity:
     * references (base data, assistant data) hold their entity's id type, dates Date, the rest
     * text.
     */
    public static DataType getDimDataType(String dimensionType, String dimensionSource) {
        DimensionTypeEnum type = DimensionTypeEnum.getEnum(dimensionType);
        if (type == DimensionTypeEnum.DATABASE || type == DimensionTypeEnum.ASSISTANTDATA) {
            return PADimensionModel.isStringPrimaryKeyType(dimensionSource) ? DataType.StringType : DataType.LongType;
        }
        return type == DimensionTypeEnum.DATE ? DataType.DateType : DataType.StringType;
    }

    /**
     * The comma-separated values of a dimension condition row: its ids for reference dimensions
     * (base data, assistant data), its values otherwise; the tag text when those are blank.
     */
    public static String getDimValue(String dimensionType, String text, String idStr, String valueStr) {
        DimensionTypeEnum type = DimensionTypeEnum.getEnum(dimensionType);
        String value = type == DimensionTypeEnum.DATABASE || type == DimensionTypeEnum.ASSISTANTDATA ? idStr : valueStr;
        return value == null || value.trim().isEmpty() ? text : value;
    }
}
