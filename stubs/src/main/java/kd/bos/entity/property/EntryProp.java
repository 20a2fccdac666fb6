/* Stand-in for the host platform's EntryProp: an entry (child table) whose value is a
   DynamicObjectCollection of rows of the item type. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {
    public DynamicObjectType _collectionItemPropertyType;

    public EntryProp() {
    }

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name);
        this._collectionItemPropertyType = itemType;
    }

    public DynamicObjectType getItemType() {
        return _collectionItemPropertyType;
    }

    @Override
    public Class<?> getPropertyType() {
        return DynamicObjectCollection.class;
    }
}
