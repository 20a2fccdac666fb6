/* Stand-in for the host platform's DataSetInput: a dataflow input reading an in-memory DataSet. */
package kd.bos.algo.input;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

public class DataSetInput implements Input {
    private static final long serialVersionUID = 1L;

    private final transient DataSet dataSet;

    public DataSetInput(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    @Override
    public RowMeta getRowMeta() {
        return dataSet.getRowMeta();
    }

    @Override
    public List<Object[]> read() {
        List<Object[]> rows = new ArrayList<>();
        for (Object[] row : dataSet.rowList()) {
            rows.add(row.clone());
        }
        return rows;
    }
}
