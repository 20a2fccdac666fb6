package kd.fi.pa.utils;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.DataType;

/**
 * Values of analysis model data columns.
 */
public class ModelUtil {

    private ModelUtil() {
    }

    /**
     * The value an unset column of a data row gets: zero for numbers, false for booleans; for
     * text a single space, or an empty string on CK; for dates null, or the epoch on CK, whose
     * columns hold no nulls.
     */
    public static Object getDataTypeDefaultValue(DataType dataType, boolean useCk) {
        switch (dataType) {
            case IntegerType:
                return 0;
            case LongType:
                return 0L;
            case BigDecimalType:
                return BigDecimal.ZERO;
            case BooleanType:
                return Boolean.FALSE;
            case DateType:
            case TimestampType:
                return useCk ? new Date(0L) : null;
            default:
                return useCk ? "" : " ";
        }
    }
}
