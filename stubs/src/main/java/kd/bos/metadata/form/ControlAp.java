/* Stand-in for the host platform's ControlAp: the layout of one form control. */
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp<T> {

    private String id;
    private String key;
    private LocaleString name;
    private int index;
    private String parentId;
    private String lock;
    private String visible;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    /** The statuses in which the control shows; null means always, empty means never. */
    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }
}
