/* Stand-in for the host platform's EntryFieldAp: the layout of a field's column in an entry grid. */
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.property.RefProp;
import kd.bos.metadata.entity.businessfield.BasedataField;

public class EntryFieldAp extends FieldAp {

    private boolean quickAddNew = true;
    private boolean fireUpdEvt;
    private final List<String> columns = new ArrayList<>();

    public void setQuickAddNew(boolean quickAddNew) {
        this.quickAddNew = quickAddNew;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    /** The grid columns: the field's own key, then key.prop for each shown property of a reference. */
    public List<String> getColumns() {
        return columns;
    }

    public void createColumns() {
        columns.clear();
        columns.add(getKey());
        if (getField() instanceof BasedataField) {
            for (RefProp refProp : ((BasedataField) getField()).getRefProps()) {
                columns.add(getKey() + "." + refProp.getName());
            }
        }
    }
}
