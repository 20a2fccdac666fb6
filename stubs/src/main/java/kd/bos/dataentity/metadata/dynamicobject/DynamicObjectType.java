/* Stand-in for the host platform's DynamicObjectType: a named type (alias = table) with an
   ordered property list looked up without regard to case. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.BasedataProp;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private String alias;
    private DynamicObjectType parent;
    private final List<DynamicProperty> properties = new ArrayList<>();
    private final Map<String, DynamicProperty> byName = new HashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public String getAlias() { return alias; }
    public void setAlias(String alias) { this.alias = alias; }
    public void setParent(DynamicObjectType parent) { this.parent = parent; }

    public List<DynamicProperty> getProperties() {
        return properties;
    }

    public synchronized void addProperty(IDataEntityProperty property) {
        DynamicProperty p = (DynamicProperty) property;
        DynamicProperty old = byName.put(p.getName().toLowerCase(), p);
        if (old != null) {
            properties.remove(old);
        }
        properties.add(p);
        p.setParent(this);
    }

    /** The property of exactly this name (case ignored), or null. */
    public DynamicProperty getProperty(String name) {
        return name == null ? null : byName.get(name.toLowerCase());
    }

    /** Like getProperty, and also finds the id companion "<basedata>_id" of a reference property. */
    public DynamicProperty findProperty(String name) {
        DynamicProperty p = getProperty(name);
        if (p == null && name != null && name.toLowerCase().endsWith("_id")) {
            DynamicProperty base = getProperty(name.substring(0, name.length() - 3));
            if (base instanceof BasedataProp) {
                return (DynamicProperty) ((BasedataProp) base).getRefIdProp();
            }
        }
        return p;
    }

    public DynamicProperty getPrimaryKey() {
        return getProperty("id");
    }

    @Override
    public String toString() {
        return name;
    }
}
