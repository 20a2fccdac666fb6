package kd.fi.pa.engine.executor.allocation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.engine.model.AllocationRule;
import kd.fi.pa.engine.warpper.ReceiverRelateGroupWrapper;

/**
 * 分摊比例: turns receiver rows carrying a "factorValue" into receiver maps (dimension number to
 * value text) with their "rate": the row's value over the total of its related group, so that
 * the rates of a group add up to one. Rows without a value, or with zero, and groups totalling
 * zero yield no receiver.
 */
public class ShareRateExecutor {

    private static final Log logger = LogFactory.getLog(ShareRateExecutor.class);

    /** Key of a receiver's rate in its map. */
    public static final String RATE = "rate";

    /** Key of a receiver row's factor value. */
    public static final String FACTOR_VALUE = "factorValue";

    private static final int RATE_SCALE = 10;

    private final AllocationRule allocationRule;

    private final Set<String> groupDimNums;

    private final Set<String> dimNums = new LinkedHashSet<>();

    public ShareRateExecutor(AllocationRule allocationRule, Set<String> groupDimNums, Collection<String> recvDimNums) {
        this.allocationRule = allocationRule;
        this.groupDimNums = groupDimNums == null ? Collections.emptySet() : groupDimNums;
        this.dimNums.addAll(recvDimNums);
        this.dimNums.addAll(this.groupDimNums);
    }

    public List<Map<String, String>> buildRate(List<Map<String, Object>> factorValueList) {
        Map<String, BigDecimal> groupTotals = new HashMap<>(16);
        for (Map<String, Object> row : factorValueList) {
            groupTotals.merge(groupKey(row), value(row), BigDecimal::add);
        }
        List<Map<String, String>> receiverList = new ArrayList<>(factorValueList.size());
        for (Map<String, Object> row : factorValueList) {
            BigDecimal value = value(row);
            BigDecimal total = groupTotals.get(groupKey(row));
            if (value.signum() == 0 || total.signum() == 0) {
                continue;
            }
            Map<String, String> receiver = new HashMap<>(dimNums.size() * 2 + 2);
            for (String dimNum : dimNums) {
                receiver.put(dimNum, String.valueOf(row.get(dimNum)));
            }
            receiver.put(RATE, value.divide(total, RATE_SCALE, RoundingMode.HALF_UP).toPlainString());
            receiverList.add(receiver);
        }
        logger.info("[FI-PA] allocation rule {} has {} receivers", allocationRule.getNumber(), receiverList.size());
        return receiverList;
    }

    private String groupKey(Map<String, Object> row) {
        return ReceiverRelateGroupWrapper.groupKey(groupDimNums, row::get);
    }

    private static BigDecimal value(Map<String, Object> row) {
        Object value = row.get(FACTOR_VALUE);
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }
}
