/* Stand-in for the host platform's IListView: a list of an entity's records with a selection. */
package kd.bos.list;

import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    List<ListSelectedRow> getSelectedRows();
}
