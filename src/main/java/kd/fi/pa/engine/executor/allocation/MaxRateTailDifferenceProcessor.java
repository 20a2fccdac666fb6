package kd.fi.pa.engine.executor.allocation;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The receiver with the largest rate takes the difference: receivers are ordered by rate, keeping
 * the order of equal ones, so the last of the largest comes last.
 */
public class MaxRateTailDifferenceProcessor extends TailDifferenceProcessor {

    private static final long serialVersionUID = -1857209381446713240L;

    @Override
    public void sortReceiverList(List<Map<String, String>> receiverList) {
        receiverList.sort(Comparator.comparing(t -> new BigDecimal(t.get(ShareRateExecutor.RATE))));
    }
}
