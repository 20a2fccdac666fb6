package kd.fi.pa.engine.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * A business error of the rule engine, carrying one of PABusinessErrorCodeBox's codes.
 */
public class PABusinessException extends KDBizException {

    private static final long serialVersionUID = 3342817195380145512L;

    public PABusinessException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
