package kd.fi.pa.engine.warpper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Function;

/**
 * 相关维度分组: the receivers grouped by their values of the related dimensions, each group in the
 * order of the receiver list. A sender row is split over the group holding its own values of
 * those dimensions; without related dimensions every receiver is in the one group.
 */
public class ReceiverRelateGroupWrapper implements Serializable {

    private static final long serialVersionUID = -6571893104436127705L;

    private final Collection<String> relatedGroupDimNums;

    private final Map<String, List<Map<String, String>>> groups = new LinkedHashMap<>(16);

    public ReceiverRelateGroupWrapper(Collection<String> relatedGroupDimNums, List<Map<String, String>> receiverList) {
        this.relatedGroupDimNums = relatedGroupDimNums == null ? Collections.emptySet() : relatedGroupDimNums;
        for (Map<String, String> receiver : receiverList) {
            groups.computeIfAbsent(groupKey(this.relatedGroupDimNums, receiver::get), t -> new ArrayList<>())
                .add(receiver);
        }
    }

    /** The receivers of the group whose related dimension values dimValue gives; empty when none. */
    public List<Map<String, String>> getReceivers(Function<String, Object> dimValue) {
        return groups.getOrDefault(groupKey(relatedGroupDimNums, dimValue), Collections.emptyList());
    }

    /** The values (as text) of the dimensions, in number order, that identify a related group. */
    public static String groupKey(Collection<String> dimNums, Function<String, Object> dimValue) {
        StringBuilder key = new StringBuilder();
        for (String dimNum : new TreeSet<>(dimNums)) {
            key.append(dimNum).append('=').append(dimValue.apply(dimNum)).append(';');
        }
        return key.toString();
    }
}
