/* Stand-in for the host platform's IBillView: a form view over one bill. */
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {
}
