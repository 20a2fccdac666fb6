/* Stand-in for the host platform's EntityType: an entity (or entry) type with its table. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {
    public EntityType(String name) {
        super(name);
    }

    /** Every field of this type and of its entries, by name (entries themselves excluded). */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        for (DynamicProperty p : getProperties()) {
            if (p instanceof EntryProp) {
                all.putAll(((EntityType) ((EntryProp) p).getItemType()).getAllFields());
            } else {
                all.put(p.getName(), p);
            }
        }
        return all;
    }
}
