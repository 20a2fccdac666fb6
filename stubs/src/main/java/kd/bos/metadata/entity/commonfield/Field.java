/* Stand-in for the host platform's Field: a designer field of an entity. */
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

/**
 * Of these settings only must-input can be read back in this stub; field name, index, null
 * allowance and default value are stored and never read.
 */
public class Field<T> extends EntityItem<T> {

    private String fieldName;
    private int index;
    private boolean enableNull;
    private boolean mustInput;
    private Object defValue;

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setEnableNull(boolean enableNull) {
        this.enableNull = enableNull;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }
}
