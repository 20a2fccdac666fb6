/* Stand-in for the host platform's group-by step of a DataSet: rows grouped by the given fields
 * (numbers by value, groups in order of first appearance); finish gives the group fields followed
 * by each summed field under its own name. Sums skip nulls; a group of only nulls sums to null.
 * Long and integer columns sum to Long, others to BigDecimal.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {
    private final DataSet source;
    private final int[] groupIdx;
    private final List<Integer> sumIdx = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] fields) {
        this.source = source;
        this.groupIdx = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            groupIdx[i] = source.getRowMeta().getFieldIndex(fields[i]);
        }
    }

    public GroupbyDataSet sum(String field) {
        sumIdx.add(source.getRowMeta().getFieldIndex(field));
        return this;
    }

    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        List<Field> fields = new ArrayList<>();
        for (int idx : groupIdx) {
            fields.add(meta.getField(idx));
        }
        for (int idx : sumIdx) {
            DataType type = meta.getField(idx).getDataType();
            boolean whole = type == DataType.LongType || type == DataType.IntegerType;
            fields.add(new Field(meta.getField(idx).getName(), whole ? DataType.LongType : DataType.BigDecimalType));
        }
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] r : source.rowList()) {
            List<Object> key = new ArrayList<>();
            for (int idx : groupIdx) {
                key.add(r[idx] instanceof Number ? Row.toBigDecimal(r[idx]).stripTrailingZeros() : r[idx]);
            }
            Object[] out = groups.computeIfAbsent(key, k -> newGroup(r));
            for (int i = 0; i < sumIdx.size(); i++) {
                BigDecimal v = Row.toBigDecimal(r[sumIdx.get(i)]);
                int at = groupIdx.length + i;
                if (v != null) {
                    out[at] = out[at] == null ? v : ((BigDecimal) out[at]).add(v);
                }
            }
        }
        List<Object[]> rows = new ArrayList<>(groups.values());
        for (Object[] out : rows) {
            for (int i = groupIdx.length; i < out.length; i++) {
                if (out[i] != null && fields.get(i).getDataType() == DataType.LongType) {
                    out[i] = ((BigDecimal) out[i]).longValue();
                }
            }
        }
        return new DataSet(new RowMeta(fields.toArray(new Field[0])), rows);
    }

    private Object[] newGroup(Object[] r) {
        Object[] out = new Object[groupIdx.length + sumIdx.size()];
        for (int i = 0; i < groupIdx.length; i++) {
            out[i] = r[groupIdx[i]];
        }
        return out;
    }
}
