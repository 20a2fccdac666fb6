package kd.fi.pa.engine.executor.allocation;

import java.util.List;
import java.util.Map;

/**
 * The last receiver, in the order the receiver source gives, takes the difference.
 */
public class LastReceiverTailDifferenceProcessor extends TailDifferenceProcessor {

    private static final long serialVersionUID = 8030946541218473575L;

    @Override
    public void sortReceiverList(List<Map<String, String>> receiverList) {
        // the source order stands
    }
}
