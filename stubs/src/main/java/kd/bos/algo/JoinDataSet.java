/* Stand-in for the host platform's JoinDataSet: an inner join of two data sets on pairs of fields
 * (values equal by value, null never matches). select picks the left and right columns of the
 * result ("name" or "name as alias"); without select every column of both sides is kept.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final List<int[]> on = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new int[]{left.getRowMeta().getFieldIndex(leftField), right.getRowMeta().getFieldIndex(rightField)});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        List<Field> fields = new ArrayList<>();
        List<Integer> leftIdx = pick(left.getRowMeta(), leftFields, fields);
        List<Integer> rightIdx = pick(right.getRowMeta(), rightFields, fields);
        List<Object[]> rows = new ArrayList<>();
        for (Object[] l : left.rowList()) {
            for (Object[] r : right.rowList()) {
                if (on.stream().allMatch(p -> FilterExpr.equalValues(l[p[0]], r[p[1]]))) {
                    Object[] out = new Object[fields.size()];
                    int i = 0;
                    for (int idx : leftIdx) {
                        out[i++] = l[idx];
                    }
                    for (int idx : rightIdx) {
                        out[i++] = r[idx];
                    }
                    rows.add(out);
                }
            }
        }
        return new DataSet(new RowMeta(fields.toArray(new Field[0])), rows);
    }

    private static List<Integer> pick(RowMeta meta, String[] names, List<Field> fields) {
        String[] wanted = names != null ? names : meta.getFieldNames();
        List<Integer> indexes = new ArrayList<>();
        for (String name : wanted) {
            String[] parts = name.trim().split("(?i)\\s+as\\s+");
            int idx = meta.getFieldIndex(parts[0]);
            indexes.add(idx);
            fields.add(new Field(parts.length > 1 ? parts[1] : meta.getField(idx).getName(),
                    meta.getField(idx).getDataType()));
        }
        return indexes;
    }
}
