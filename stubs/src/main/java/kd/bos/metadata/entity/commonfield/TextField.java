/* Stand-in for the host platform's TextField: a text field. */
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.TextProp;

public class TextField extends Field<TextProp> {

    private int maxLength;
    private int minLength;

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    /**
     * Only key, name and must-input reach the property here; the set lengths are not carried over.
     */
    public TextProp createDynamicProperty() {
        TextProp prop = new TextProp();
        prop.setName(getKey());
        prop.setDisplayName(getName());
        prop.setMustInput(isMustInput());
        return prop;
    }
}
