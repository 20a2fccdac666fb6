package kd.fi.pa.engine.exception;

import kd.bos.exception.ErrorCode;

/**
 * The error codes of the rule engine's business errors; the message takes the detail text.
 */
public final class PABusinessErrorCodeBox {

    /** 系统异常 */
    public static final ErrorCode SYSTEM = new ErrorCode("pa.system", "[FI-PA] system error: %s");

    private PABusinessErrorCodeBox() {
    }
}
