package kd.fi.pa.common.enums;

/**
 * 尾差处理方式: which receiver of a sender row takes the rounding difference of its shares (the
 * codes of pa_allocationrule's taildifferencetype combo).
 */
public enum TailDifferenceTypeEnum {
    /** 分摊比例最大的接收方 (the last of equal ones) */
    MAX_RATE("1"),
    /** 最后一个接收方 */
    LAST("2");

    private final String code;

    TailDifferenceTypeEnum(String code) {
        this.code = code;
    }

    /** The constant of a stored code, or null for an unknown one. */
    public static TailDifferenceTypeEnum getTailDifferenceTypeEnum(String code) {
        for (TailDifferenceTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
