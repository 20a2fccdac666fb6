package kd.fi.pa.common.enums;

/**
 * 衍生模式: the derivationmode codes of pa_derivationrule.
 */
public enum DerivationTypeEnum {
    /** 映射表: pairs of a pa_mappingtable */
    DERIVATION_MAPPING_TABLE("1"),
    /** 映射关系: pairs kept on the rule itself */
    DERIVATION_MAPPING_RELATIONSHIP("2"),
    /** 自定义条件 */
    DERIVATION_CUSTOM("3"),
    /** any other code: no derivation is supported for it */
    UNSUPPORTED("");

    private final String code;

    DerivationTypeEnum(String code) {
        this.code = code;
    }

    /**
     * The constant of a mode code; a null or unknown code gives UNSUPPORTED, never null.
     */
    public static DerivationTypeEnum getDerivationTypeEnum(String code) {
        for (DerivationTypeEnum e : values()) {
            if (e != UNSUPPORTED && e.code.equals(code)) {
                return e;
            }
        }
        return UNSUPPORTED;
    }
}
