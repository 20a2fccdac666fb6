/* Stand-in for the host platform's DynamicObject: property values of one typed data object.
   Names ignore case; dotted paths walk references and (first row of) collections. A reference
   property holds a DynamicObject or a bare id: "<prop>_id" and "<prop>.id" give the id, and the
   object of a bare id is loaded on first read. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, Object> refIds = Collections.synchronizedMap(new HashMap<>());
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    private static String key(DynamicProperty p) {
        return p.getName().toLowerCase();
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        return type.getPrimaryKey() == null ? null : get(type.getPrimaryKey().getName());
    }

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        BasedataProp ref = refOf(name);
        if (ref != null) {
            return refId(ref);
        }
        if (p != null) {
            return get(p);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            String head = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            DynamicProperty hp = type.getProperty(head);
            if (hp instanceof BasedataProp && "id".equalsIgnoreCase(rest)) {
                return refId((BasedataProp) hp);
            }
            Object v = get(head);
            if (v instanceof DynamicObject) {
                return ((DynamicObject) v).get(rest);
            }
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                return rows.isEmpty() ? null : rows.get(0).get(rest);
            }
            return null;
        }
        throw new IllegalArgumentException("No property " + name + " on " + type.getName());
    }

    public Object get(DynamicProperty p) {
        if (p instanceof BasedataProp) {
            return getRef((BasedataProp) p);
        }
        String k = key(p);
        if (!values.containsKey(k)) {
            values.put(k, p instanceof EntryProp ? new DynamicObjectCollection(((EntryProp) p).getItemType(), this)
                    : p instanceof MulBasedataProp ? new MulBasedataDynamicObjectCollection(((MulBasedataProp) p).getItemType(), this)
                    : p.getDefaultValue());
        }
        return values.get(k);
    }

    public Object get(int index) {
        return get(type.getProperties().get(index));
    }

    public void set(String name, Object value) {
        BasedataProp ref = refOf(name);
        DynamicProperty p = ref != null ? ref : type.getProperty(name);
        if (p == null) {
            int dot = name.indexOf('.');
            DynamicProperty hp = dot > 0 ? type.getProperty(name.substring(0, dot)) : null;
            String rest = dot > 0 ? name.substring(dot + 1) : null;
            if (hp instanceof BasedataProp && "id".equalsIgnoreCase(rest)) {
                p = hp;
            } else if (hp != null && get(hp) instanceof DynamicObject) {
                ((DynamicObject) get(hp)).set(rest, value);
                return;
            } else {
                throw new IllegalArgumentException("No property " + name + " on " + type.getName());
            }
        }
        set(p, value);
    }

    public void set(DynamicProperty p, Object value) {
        String k = key(p);
        if (p instanceof BasedataProp) {
            if (value instanceof DynamicObject) {
                values.put(k, value);
                refIds.put(k, ((DynamicObject) value).getPkValue());
            } else {
                values.remove(k);
                refIds.put(k, normalizeId((BasedataProp) p, value));
            }
        } else if (p instanceof EntryProp || p instanceof MulBasedataProp) {
            DynamicObjectCollection rows = (DynamicObjectCollection) get(p);
            List<DynamicObject> from = value == null ? Collections.emptyList()
                    : new ArrayList<>((Collection<DynamicObject>) value);
            rows.clear();
            for (DynamicObject src : from) {
                copyValues(src, rows.addNew());
            }
        } else {
            values.put(k, p.convert(value));
        }
    }

    /**
     * Copies the values of the properties both rows have, but the id, into a new row (as the host
     * copies rows); a reference is copied as it is held, object or bare id, without loading it.
     */
    private static void copyValues(DynamicObject src, DynamicObject row) {
        for (DynamicProperty p : row.type.getProperties()) {
            DynamicProperty sp = src.type.getProperty(p.getName());
            if (sp != null && p != row.type.getPrimaryKey()) {
                Object v;
                if (sp instanceof BasedataProp) {
                    Object loaded = src.values.get(key(sp));
                    v = loaded != null ? loaded : src.refId((BasedataProp) sp);
                } else {
                    v = src.get(sp);
                }
                row.set(p, v);
            }
        }
    }

    /** The reference property named by "<prop>_id", or null. */
    private BasedataProp refOf(String name) {
        if (name.length() > 3 && name.toLowerCase().endsWith("_id")) {
            DynamicProperty base = type.getProperty(name.substring(0, name.length() - 3));
            if (base instanceof BasedataProp) {
                return (BasedataProp) base;
            }
        }
        return null;
    }

    private static Object normalizeId(BasedataProp p, Object id) {
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id instanceof String && ((String) id).matches("-?\\d{1,18}")) {
            return Long.valueOf((String) id);
        }
        return id;
    }

    private Object refId(BasedataProp p) {
        Object v = values.get(key(p));
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : refIds.get(key(p));
    }

    private DynamicObject getRef(BasedataProp p) {
        String k = key(p);
        Object v = values.get(k);
        Object id = refIds.get(k);
        if (v == null && id != null && p.getBaseEntityId() != null) {
            try {
                v = BusinessDataServiceHelper.loadSingle(id, p.getBaseEntityId());
            } catch (RuntimeException e) {
                LogFactory.getLog(DynamicObject.class).warn("cannot load " + p.getBaseEntityId() + " " + id + ": " + e);
            }
            if (v != null) {
                values.put(k, v);
            }
        }
        return (DynamicObject) v;
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null || "".equals(v) ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    public int getInt(String name) {
        Object v = get(name);
        return v == null || "".equals(v) ? 0 : v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Date getDate(String name) {
        return DynamicProperty.toDate(get(name));
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    @Override
    public String toString() {
        return type.getName() + "#" + getPkValue();
    }
}
