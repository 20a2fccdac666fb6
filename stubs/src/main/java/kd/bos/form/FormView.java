/* Stand-in for the host platform's FormView: a form over a data model. showForm opens a child view
   on a new record of the form id, knowing its parent and its show parameter; tips and disabled
   fields are kept for the caller to read. */
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.BillView;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormView implements IFormView {

    private final String entityId;
    private final IDataModel model;
    private final FormShowParameter showParameter;
    private final IFormView parentView;
    private final List<String> tips = new ArrayList<>();
    private final List<IFormView> childViews = new ArrayList<>();
    private final Set<String> disabledKeys = new HashSet<>();

    public FormView(String entityId, IDataModel model, FormShowParameter showParameter, IFormView parentView) {
        this.entityId = entityId;
        this.model = model;
        this.showParameter = showParameter == null ? new FormShowParameter() : showParameter;
        this.parentView = parentView;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        String formId = parameter.getFormId();
        IDataModel childModel = new DataModel(BusinessDataServiceHelper.newDynamicObject(formId));
        childViews.add(parameter instanceof BillShowParameter
                ? new BillView(formId, childModel, parameter, this)
                : new FormView(formId, childModel, parameter, this));
    }

    /** Views opened by showForm, in order. */
    public List<IFormView> getChildViews() {
        return childViews;
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    /** Tip messages shown on this view, in order. */
    public List<String> getTips() {
        return tips;
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            if (Boolean.TRUE.equals(enable)) {
                disabledKeys.remove(key);
            } else {
                disabledKeys.add(key);
            }
        }
    }

    public boolean isEnable(String key) {
        return !disabledKeys.contains(key);
    }
}
