/*
 * Names each kind of config a ConfigDTOManager can hold, each tied to a byte code; parse maps a
 * code back to its constant.
 */
package kd.fi.pa.enginealgox.model.config;

import kd.fi.pa.enums.IByteCodeEnum;

/**
 * 配置DTO类型
 *
 */
public enum ConfigDTOEnum implements IByteCodeEnum<ConfigDTOEnum> {

    /** 模型配置 */
    MODEL((byte) 0),

    /** 日志配置 */
    LOG((byte) 1),

    /** 分摊规则 */
    ALLOCATION((byte) 2),

    /** 衍生规则 */
    DERIVATION((byte) 3),

    /** 数据取数 */
    GENERATE((byte) 4),

    /** 计算规则*/
    COMPUTE((byte) 5);

    private final Byte value;

    ConfigDTOEnum(Byte value) {
        this.value = value;
    }

    /**
     * Widens the byte code; for example COMPUTE gives 5L.
     */
    public long getLongCode() {
        return getCode();
    }

    public byte getCode() {
        return this.value;
    }

    /**
     * Does not depend on the constant it is called on. A null code or any code outside 0 to 5
     * returns null; for example code 5 returns COMPUTE.
     */
    @Override
    public ConfigDTOEnum parse(Byte code) {
        if (code == null) {
            return null;
        }
        switch (code) {
            case 0:
                return MODEL;
            case 1:
                return LOG;
            case 2:
                return ALLOCATION;
            case 3:
                return DERIVATION;
            case 4:
				return GENERATE;
			case 5:
				return COMPUTE;

		default:
			return null;
        }
    }

}
