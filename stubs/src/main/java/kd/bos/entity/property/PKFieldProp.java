/* Stand-in for the host platform's PKFieldProp: a plain property holder (primary key or reference id value). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class PKFieldProp extends DynamicProperty {
    @Override
    public Class<?> getPropertyType() {
        return Long.class;
    }
}
