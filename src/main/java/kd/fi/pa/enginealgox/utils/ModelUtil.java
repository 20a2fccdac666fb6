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
}
