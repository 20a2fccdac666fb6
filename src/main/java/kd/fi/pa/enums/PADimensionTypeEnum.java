package kd.fi.pa.enums;

/**
 * The kind of a dimension inside an analysis model: its stored DimensionTypeEnum, except that a
 * base-data dimension on the period entity (bd_period) is a PERIOD dimension.
 */
public enum PADimensionTypeEnum {
    DATABASE(true),
    PERIOD(true),
    ASSISTANTDATA(true),
    DENUMS(false),
    OTHER(false),
    DATE(false);

    private final boolean dataBaseType;

    PADimensionTypeEnum(boolean dataBaseType) {
        this.dataBaseType = dataBaseType;
    }

    /**
     * True when the dimension's values are references to data objects (base data, period,
     * assistant data), false when they are plain values.
     */
    public boolean isDataBaseType() {
        return dataBaseType;
    }

    public static PADimensionTypeEnum of(DimensionTypeEnum type, String sourceEntity) {
        if (type == DimensionTypeEnum.DATABASE && "bd_period".equals(sourceEntity)) {
            return PERIOD;
        }
        return type == null ? null : valueOf(type.name());
    }
}
