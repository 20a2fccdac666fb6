package kd.fi.pa.enums;

/**
 * 分摊因子类型: the codes of pa_sharefactor's factortype combo.
 */
public enum ShareFactorTypeEnum {
    /** 固定分摊因子: one value set, whatever the period. */
    FIXED("1"),
    /** 期间分摊因子: values kept per period. */
    PERIOD("2");

    private final String code;

    ShareFactorTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
