package kd.fi.pa.engine.executor.allocation;

import kd.fi.pa.common.enums.TailDifferenceTypeEnum;

/**
 * 尾差处理工厂: the processor of a tail difference type.
 */
public class TailDifferenceProcessorFactory {

    private TailDifferenceProcessorFactory() {
    }

    /** Null for a null type. */
    public static TailDifferenceProcessor createProcessor(TailDifferenceTypeEnum type) {
        if (type == null) {
            return null;
        }
        switch (type) {
            case MAX_RATE:
                return new MaxRateTailDifferenceProcessor();
            case LAST:
                return new LastReceiverTailDifferenceProcessor();
            default:
                return null;
        }
    }
}
