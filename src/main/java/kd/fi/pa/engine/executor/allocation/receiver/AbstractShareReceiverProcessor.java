package kd.fi.pa.engine.executor.allocation.receiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.pa.engine.model.AllocationRule;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;

/**
 * 分摊接收方处理器: builds an allocation rule's receivers, maps of dimension number to value text
 * with their "rate". Receiver limits are the rule's limit rows, each a map of dimension number to
 * value; a receiver matches a row when it has each of the row's values (compared as text).
 */
public abstract class AbstractShareReceiverProcessor {

    public abstract List<Map<String, String>> buildReceivers(AllocationRule allocationRule, LogConfigDTO execConfig);

    /** The numbers of the receiver dimensions, in entry order, each once. */
    protected List<String> parseReceiverDimNums(DynamicObjectCollection receiverEntry) {
        List<String> dimNums = new ArrayList<>(receiverEntry.size());
        for (DynamicObject row : receiverEntry) {
            String number = row.getDynamicObject("receivedimension").getString("number");
            if (!dimNums.contains(number)) {
                dimNums.add(number);
            }
        }
        return dimNums;
    }

    /** Each limit row's receiverlimit_tag as a map of dimension number to value; blank rows are skipped. */
    protected List<Map<String, Object>> parseReceiverLimit(DynamicObjectCollection receiverLimitEntry) {
        List<Map<String, Object>> limits = new ArrayList<>();
        if (receiverLimitEntry == null) {
            return limits;
        }
        for (DynamicObject row : receiverLimitEntry) {
            String tag = row.getString("receiverlimit_tag");
            if (StringUtils.isNotEmpty(tag)) {
                limits.add(new HashMap<String, Object>(SerializationUtils.fromJsonString(tag, Map.class)));
            }
        }
        return limits;
    }

    /** True when the receiver matches one of the limits. */
    protected boolean includeReceiverLimit(List<Map<String, Object>> receiverLimitList, Map<String, Object> dimValueMap) {
        return matchesAny(receiverLimitList, dimValueMap::get);
    }

    /** True when the receiver matches none of the limits. */
    protected boolean excludeReceiverLimit(List<Map<String, Object>> receiverLimitList, Map<String, Object> dimValueMap) {
        return !matchesAny(receiverLimitList, dimValueMap::get);
    }

    /** Keeps the dataset rows that match one of the limits. */
    protected FilterFunction includeReceiverLimitFunc(List<Map<String, Object>> receiverLimitList) {
        return new LimitFilterFunction(receiverLimitList, true);
    }

    /** Keeps the dataset rows that match none of the limits. */
    protected FilterFunction excludeReceiverLimitFunc(List<Map<String, Object>> receiverLimitList) {
        return new LimitFilterFunction(receiverLimitList, false);
    }

    private static boolean matchesAny(List<Map<String, Object>> receiverLimitList, Function<String, Object> dimValue) {
        return receiverLimitList.stream().anyMatch(limit -> limit.entrySet().stream()
            .allMatch(t -> String.valueOf(t.getValue()).equals(String.valueOf(dimValue.apply(t.getKey())))));
    }

    private static class LimitFilterFunction extends FilterFunction {

        private static final long serialVersionUID = 2871406935177024186L;

        private final List<Map<String, Object>> receiverLimitList;

        private final boolean include;

        LimitFilterFunction(List<Map<String, Object>> receiverLimitList, boolean include) {
            this.receiverLimitList = receiverLimitList;
            this.include = include;
        }

        @Override
        public boolean test(Row row) {
            return include == matchesAny(receiverLimitList,
                t -> row.getRowMeta().getFieldIndex(t, false) < 0 ? null : row.get(t));
        }
    }
}
