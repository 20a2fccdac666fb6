package kd.fi.pa.enums;

/**
 * 使用状态: the operationstatus of a detail row; a row a rule run has just written is unused.
 */
public enum OperationStatusEnum implements IByteCodeEnum<OperationStatusEnum> {
    /** 未使用 */
    UNUSED((byte) 0);

    private final byte code;

    OperationStatusEnum(byte code) {
        this.code = code;
    }

    @Override
    public byte getCode() {
        return code;
    }

    @Override
    public OperationStatusEnum parse(Byte code) {
        for (OperationStatusEnum e : values()) {
            if (code != null && e.code == code) {
                return e;
            }
        }
        return null;
    }
}
