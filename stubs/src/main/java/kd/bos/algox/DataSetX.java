/* Stand-in for the host platform's DataSetX: a lazy step of a dataflow job. Each method returns a
 * new step on top of this one; nothing runs until the session commits. Functions receive a copy of
 * each row, so a step never changes the rows another step reads.
 */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import kd.bos.algo.DataType;
import kd.bos.algo.FilterExpr;
import kd.bos.algo.Input;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;

public class DataSetX {
    private final JobSession session;
    private final DataSetX parent;
    private final RowMeta rowMeta;
    private final Function<List<Object[]>, List<Object[]>> step;

    private DataSetX(JobSession session, DataSetX parent, RowMeta rowMeta, Function<List<Object[]>, List<Object[]>> step) {
        this.session = session;
        this.parent = parent;
        this.rowMeta = rowMeta;
        this.step = step;
    }

    static DataSetX fromInputs(JobSession session, Input[] inputs) {
        return new DataSetX(session, null, inputs[0].getRowMeta(), ignored -> {
            List<Object[]> rows = new ArrayList<>();
            for (Input input : inputs) {
                rows.addAll(input.read());
            }
            return rows;
        });
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public DataSetX filter(String expression) {
        Predicate<Object[]> p = FilterExpr.compile(expression, rowMeta);
        return then(rowMeta, rows -> {
            List<Object[]> out = new ArrayList<>();
            rows.stream().filter(p).forEach(out::add);
            return out;
        });
    }

    public DataSetX filter(FilterFunction function) {
        return then(rowMeta, rows -> {
            List<Object[]> out = new ArrayList<>();
            rows.stream().filter(r -> function.test(new RowX(r.clone()))).forEach(out::add);
            return out;
        });
    }

    public DataSetX map(MapFunction function) {
        return then(function.getResultRowMeta(), rows -> {
            List<Object[]> out = new ArrayList<>();
            for (Object[] r : rows) {
                RowX result = function.map(new RowX(r.clone()));
                if (result != null) {
                    out.add(result.values().clone());
                }
            }
            return out;
        });
    }

    public DataSetX flatMap(FlatMapFunction function) {
        return then(function.getResultRowMeta(), rows -> {
            List<Object[]> out = new ArrayList<>();
            for (Object[] r : rows) {
                function.flatMap(new RowX(r.clone()), row -> out.add(row.values().clone()));
            }
            return out;
        });
    }

    /** One row with one Long field, named fieldName, holding the number of rows. */
    public DataSetX count(String fieldName) {
        RowMeta countMeta = new RowMeta(new String[]{fieldName}, new DataType[]{DataType.LongType});
        return then(countMeta, rows -> {
            List<Object[]> out = new ArrayList<>();
            out.add(new Object[]{(long) rows.size()});
            return out;
        });
    }

    public void output(Output output) {
        session.addOutput(this, output);
    }

    /** Runs this step (and the steps under it) once per commit; done holds the rows of steps already run. */
    List<Object[]> rows(Map<DataSetX, List<Object[]>> done) {
        List<Object[]> rows = done.get(this);
        if (rows == null) {
            rows = step.apply(parent == null ? null : parent.rows(done));
            done.put(this, rows);
        }
        return rows;
    }

    private DataSetX then(RowMeta resultMeta, Function<List<Object[]>, List<Object[]>> next) {
        return new DataSetX(session, this, resultMeta, next);
    }
}
