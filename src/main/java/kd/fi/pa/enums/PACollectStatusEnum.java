package kd.fi.pa.enums;

/**
 * 汇总状态: the collectstatus of a row a rule run produces. Detail rows go to the model's detail
 * table; collect rows carry the totals that update its summary table.
 */
public enum PACollectStatusEnum implements IByteCodeEnum<PACollectStatusEnum> {
    /** 汇总 */
    COLLECT((byte) 1),
    /** 明细 */
    DETAIL((byte) 2);

    private final byte code;

    PACollectStatusEnum(byte code) {
        this.code = code;
    }

    @Override
    public byte getCode() {
        return code;
    }

    @Override
    public PACollectStatusEnum parse(Byte code) {
        for (PACollectStatusEnum e : values()) {
            if (code != null && e.code == code) {
                return e;
            }
        }
        return null;
    }
}
