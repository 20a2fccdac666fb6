/* Stand-in for the host platform's FilterCondition: a stored filter, rows read from JSON. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** JSON: {"filterRow": [{"fieldName": ..., "compareType": ..., "value": [{"value": ...}], ...}]}. */
public class FilterCondition {

    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }
}
