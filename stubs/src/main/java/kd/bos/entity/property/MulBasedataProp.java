/* Stand-in for the host platform's MulBasedataProp: a multi-select reference; its rows (item type
   with "id" and the reference "fbasedataid") are stored in a table of their own. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {
    private final DynamicObjectType itemType;

    public MulBasedataProp(String name, DynamicObjectType itemType) {
        super(name);
        this.itemType = itemType;
    }

    public DynamicObjectType getItemType() { return itemType; }

    @Override
    public Class<?> getPropertyType() {
        return MulBasedataDynamicObjectCollection.class;
    }
}
