package kd.fi.pa.enums;

/**
 * 维度条件: the operator of a dimension condition row (the codes of the concondition and
 * comboreceive combos). Only IN carries values.
 */
public enum FilterConditionEnum {
    /** 在列表中: the values chosen in the row. */
    IN("in"),
    /** 全部 */
    ALL("all"),
    /** 不为空 */
    IS_NOTNULL("notnull");

    private final String code;

    FilterConditionEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * The constant of a stored code, or null for an unknown one.
     */
    public static FilterConditionEnum getFilterConditionEnum(String code) {
        for (FilterConditionEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
