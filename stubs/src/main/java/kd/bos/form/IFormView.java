/* Stand-in for the host platform's IFormView: the members the project calls on a form. */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {

    IDataModel getModel();

    String getEntityId();

    IFormView getParentView();

    FormShowParameter getFormShowParameter();

    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);

    void setEnable(Boolean enable, String... keys);
}
