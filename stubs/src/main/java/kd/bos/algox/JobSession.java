/* Stand-in for the host platform's JobSession: fromInput starts lazy DataSetX pipelines, output
 * declares where they go, and commit runs every declared output in declaration order on the
 * calling thread. Within one commit each pipeline step runs once, and outputs that share a step
 * see the same rows; each output gets open, one write per row, then close.
 */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Input;
import kd.bos.algo.Output;

public class JobSession {
    private final String name;
    private final String id;
    private final List<DataSetX> sources = new ArrayList<>();
    private final List<Output> outputs = new ArrayList<>();

    JobSession(String name, String id) {
        this.name = name;
        this.id = id;
    }

    /** Several inputs are read one after the other as one data set with the first input's row meta. */
    public DataSetX fromInput(Input... inputs) {
        return DataSetX.fromInputs(this, inputs);
    }

    void addOutput(DataSetX dataSetX, Output output) {
        sources.add(dataSetX);
        outputs.add(output);
    }

    /** Runs synchronously; the time limit is not enforced. */
    public void commit(long timeout, TimeUnit unit) {
        Map<DataSetX, List<Object[]>> done = new IdentityHashMap<>();
        for (int i = 0; i < outputs.size(); i++) {
            List<Object[]> rows = sources.get(i).rows(done);
            Output output = outputs.get(i);
            output.open();
            try {
                for (Object[] row : rows) {
                    output.write(row.clone());
                }
            } finally {
                output.close();
            }
        }
    }

    @Override
    public String toString() {
        return "JobSession " + name + " (" + id + ")";
    }
}
