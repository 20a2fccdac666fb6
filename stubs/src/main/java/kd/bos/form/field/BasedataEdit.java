/* Stand-in for the host platform's BasedataEdit: the runtime editor of a base-data field (F7 picker). */
package kd.bos.form.field;

public class BasedataEdit extends FieldEdit {

    private boolean f7MultipleSelect;
    private boolean f7Click;
    private boolean batchFirePropChanged = true;

    public boolean isF7MultipleSelect() {
        return f7MultipleSelect;
    }

    public void setF7MultipleSelect(boolean f7MultipleSelect) {
        this.f7MultipleSelect = f7MultipleSelect;
    }

    public boolean isF7Click() {
        return f7Click;
    }

    public void setF7Click(boolean f7Click) {
        this.f7Click = f7Click;
    }

    public boolean isBatchFirePropChanged() {
        return batchFirePropChanged;
    }

    public void setBatchFirePropChanged(boolean batchFirePropChanged) {
        this.batchFirePropChanged = batchFirePropChanged;
    }
}
