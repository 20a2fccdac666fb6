/* Stand-in for the host platform's OrmInput: a dataflow input that queries an entity through the
 * ORM (QueryServiceHelper.queryDataSet) each time it is read, so a commit sees the rows stored then.
 */
package kd.bos.algo.input;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrmInput implements Input {
    private static final long serialVersionUID = 1L;

    private final String algoKey;
    private final String entityName;
    private final String selectFields;
    private final transient QFilter[] filters;

    public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        this.algoKey = algoKey;
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
    }

    @Override
    public RowMeta getRowMeta() {
        try (DataSet dataSet = query()) {
            return dataSet.getRowMeta();
        }
    }

    @Override
    public List<Object[]> read() {
        try (DataSet dataSet = query()) {
            return new ArrayList<>(dataSet.rowList());
        }
    }

    private DataSet query() {
        return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, null);
    }
}
