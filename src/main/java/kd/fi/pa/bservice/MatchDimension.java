package kd.fi.pa.bservice;

import java.io.Serializable;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.enums.DimensionTypeEnum;

/**
 * A dimension a fetch function fills: its number names the result column.
 */
public class MatchDimension implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String number;
    private final DimensionTypeEnum dimensionType;

    private MatchDimension(String number, DimensionTypeEnum dimensionType) {
        this.number = number;
        this.dimensionType = dimensionType;
    }

    /**
     * Reads the pa_dimension record of the given id.
     */
    public static MatchDimension create(Object dimensionId) {
        DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache(dimensionId, "pa_dimension",
                "number,dimensiontype");
        return new MatchDimension(dimension.getString("number"),
                DimensionTypeEnum.getEnum(dimension.getString("dimensiontype")));
    }

    public String getNumber() {
        return number;
    }

    /**
     * Basedata and assistant data values are ids (Long), date values dates, all others text.
     */
    public Field createField() {
        DataType dataType = DataType.StringType;
        if (dimensionType == DimensionTypeEnum.DATABASE || dimensionType == DimensionTypeEnum.ASSISTANTDATA) {
            dataType = DataType.LongType;
        } else if (dimensionType == DimensionTypeEnum.DATE) {
            dataType = DataType.DateType;
        }
        return new Field(number, dataType);
    }
}
