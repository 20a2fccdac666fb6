/* Stand-in for the host platform's ListView: a list of one entity's records with its selected
   rows; it has no data model of its own. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormView;

public class ListView extends FormView implements IListView {

    private final List<ListSelectedRow> selectedRows;

    public ListView(String entityId, List<ListSelectedRow> selectedRows) {
        super(entityId, null, null, null);
        this.selectedRows = new ArrayList<>(selectedRows);
    }

    @Override
    public List<ListSelectedRow> getSelectedRows() {
        return selectedRows;
    }
}
