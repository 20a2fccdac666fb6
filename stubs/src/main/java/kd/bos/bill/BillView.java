/* Stand-in for the host platform's BillView: a form view over one bill's data model. */
package kd.bos.bill;

import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.IFormView;

public class BillView extends FormView implements IBillView {

    /** A top-level bill view over a record; the entity id is the record's entity. */
    public BillView(DynamicObject bill) {
        this(bill.getDataEntityType().getName(), new DataModel(bill), new BillShowParameter(), null);
    }

    public BillView(String entityId, IDataModel model, FormShowParameter showParameter, IFormView parentView) {
        super(entityId, model, showParameter, parentView);
    }
}
