package kd.fi.pa.enums;

/**
 * 维度类型: the codes of pa_dimension's dimensiontype combo.
 */
public enum DimensionTypeEnum {
    /** 基础资料: values reference the entity named by dimensionsource. */
    DATABASE("1"),
    /** 辅助资料: values reference assistant data of the group named by assistantsource. */
    ASSISTANTDATA("2"),
    /** 枚举: values are the dimension's own entryentityenums values. */
    DENUMS("3"),
    /** 文本 */
    OTHER("4"),
    /** 日期 */
    DATE("5");

    private final String code;

    DimensionTypeEnum(String code) {
        this.code = code;
    }

    /**
     * The constant of a stored code, or null for an unknown one.
     */
    public static DimensionTypeEnum getEnum(String code) {
        for (DimensionTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    /**
     * The constant of a stored code, as getEnum; the name ShareFactorHelper calls.
     */
    public static DimensionTypeEnum getCode(String code) {
        return getEnum(code);
    }
}
