/* Stand-in for the host platform's RefProp: the name of a referenced object's property to show. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class RefProp extends DynamicProperty {
    public RefProp(String name) {
        super(name);
    }
}
