package kd.fi.pa.enums;

/**
 * 数据状态: who made a row of an analysis model's data tables (the datastatus field). The rule
 * runs (derive, allocate, generate, compute) make the rule-made rows an execution log counts.
 */
public enum DataStatusEnum implements IByteCodeEnum<DataStatusEnum> {
    /** 数据调整: made by an adjustment bill. */
    ADJUST((byte) 1),
    /** 衍生 */
    DERIVE((byte) 2),
    /** 分摊 */
    ALLOCATE((byte) 3),
    /** 数据生成 */
    GENERATE((byte) 4),
    /** 计算 */
    COMPUTE((byte) 5);

    private final byte code;

    DataStatusEnum(byte code) {
        this.code = code;
    }

    @Override
    public byte getCode() {
        return code;
    }

    @Override
    public DataStatusEnum parse(Byte code) {
        for (DataStatusEnum e : values()) {
            if (code != null && e.code == code) {
                return e;
            }
        }
        return null;
    }
}
