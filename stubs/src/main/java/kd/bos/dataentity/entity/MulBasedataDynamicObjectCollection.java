/* Stand-in for the host platform's MulBasedataDynamicObjectCollection: the rows of a
   multi-basedata property, each holding "fbasedataid" (the referenced object) and "fbasedataid_id". */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    public MulBasedataDynamicObjectCollection(DynamicObjectType type, Object parent) {
        super(type, parent);
    }
}
