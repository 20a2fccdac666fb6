/* Stand-in for the host platform's IntegerProp: a plain property holder (integer value). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class IntegerProp extends DynamicProperty {
    @Override
    public Class<?> getPropertyType() {
        return Integer.class;
    }
}
