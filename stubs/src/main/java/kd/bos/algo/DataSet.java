/* Stand-in for the host platform's DataSet: an in-memory table of rows with a RowMeta. It can be
 * iterated (for-each starts over each time; hasNext/next read with a cursor of its own); filter,
 * join, groupBy, addField and copy return new data sets and leave this one as it is.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int cursor;

    DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /** Stand-in only: the rows as value arrays, for inputs that read the data set again. */
    public List<Object[]> rowList() {
        return Collections.unmodifiableList(rows);
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.stream().map(r -> new Row(rowMeta, r)).iterator();
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        return new Row(rowMeta, rows.get(cursor++));
    }

    public DataSet filter(String expression) {
        Predicate<Object[]> p = FilterExpr.compile(expression, rowMeta);
        return new DataSet(rowMeta, rows.stream().filter(p).collect(Collectors.toList()));
    }

    public DataSet filter(FilterFunction function) {
        return new DataSet(rowMeta, rows.stream().filter(r -> function.test(new Row(rowMeta, r)))
                .collect(Collectors.toList()));
    }

    /** Inner join; finish with on(...), select(...) and finish(). */
    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, right);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    /** Appends a column named alias whose value is the expression: a field name or a literal. */
    public DataSet addField(String expression, String alias) {
        Function<Object[], Object> value = FilterExpr.operand(expression, rowMeta);
        int known = rowMeta.getFieldIndex(expression.trim(), false);
        List<Object[]> result = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            Object[] out = Arrays.copyOf(r, r.length + 1);
            out[r.length] = value.apply(r);
            result.add(out);
        }
        DataType type = known >= 0 ? rowMeta.getField(known).getDataType()
                : DataType.of(value.apply(new Object[rowMeta.getFieldCount()]));
        Field[] fields = Arrays.copyOf(rowMeta.getFields(), rowMeta.getFieldCount() + 1);
        fields[fields.length - 1] = new Field(alias, type);
        return new DataSet(new RowMeta(fields), result);
    }

    public DataSet copy() {
        return new DataSet(rowMeta, new ArrayList<>(rows));
    }

    @Override
    public void close() {
        // Nothing to release: the rows live in memory.
    }
}
