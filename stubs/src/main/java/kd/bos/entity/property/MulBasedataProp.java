/* Stand-in for the host platform's MulBasedataProp: a multi-select reference; its rows (item type
   with "id" and the reference "fbasedataid") are stored in a table of their own. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {
    private final DynamicObjectType itemType;
    private final String baseEntityId;

    public MulBasedataProp(String name, String baseEntityId, DynamicObjectType itemType) {
        super(name);
        this.baseEntityId = baseEntityId;
        this.itemType = itemType;
    }

    public DynamicObjectType getItemType() { return itemType; }
    public DynamicObjectType getDynamicCollectionItemPropertyType() { return itemType; }
    public String getBaseEntityId() { return baseEntityId; }

    @Override
    public Class<?> getPropertyType() {
        return MulBasedataDynamicObjectCollection.class;
    }
}
