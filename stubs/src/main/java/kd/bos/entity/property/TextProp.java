/* Stand-in for the host platform's TextProp: a plain property holder (text value). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {
    @Override
    public Class<?> getPropertyType() {
        return String.class;
    }
}
