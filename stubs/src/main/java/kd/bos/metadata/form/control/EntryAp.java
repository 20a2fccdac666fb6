/* Stand-in for the host platform's EntryAp: the layout of an entry grid and its column controls. */
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ControlAp<EntryAp> {

    private boolean showSeq;
    private final List<ControlAp<?>> items = new ArrayList<>();

    public void setShowSeq(boolean showSeq) {
        this.showSeq = showSeq;
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
