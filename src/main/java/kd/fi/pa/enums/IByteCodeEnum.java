package kd.fi.pa.enums;

/**
 * An enum whose constants are stored as byte codes (in data rows and configs).
 */
public interface IByteCodeEnum<T extends Enum<T>> {

    byte getCode();

    /**
     * The code widened to long, the type data rows hold it in.
     */
    default long getLongCode() {
        return getCode();
    }

    /**
     * The constant of a code, or null for a null or unknown code.
     */
    T parse(Byte code);
}
