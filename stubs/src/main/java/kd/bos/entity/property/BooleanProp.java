/* Stand-in for the host platform's BooleanProp: a plain property holder (boolean value, stored as '0'/'1'). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BooleanProp extends DynamicProperty {
    @Override
    public Class<?> getPropertyType() {
        return Boolean.class;
    }
}
