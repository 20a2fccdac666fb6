/* Stand-in for the host platform's BusinessDataServiceHelper: loads whole entities (entries and
   multi-basedata rows included) from their H2 tables; references load on first read. Filters and
   orderings are applied in Java. The select-field arguments are accepted and all fields loaded. */
package kd.bos.servicehelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return loadSingle(pk, EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        if (pk == null) {
            return null;
        }
        List<DynamicObject> list = read(type, "fid", Collections.singletonList(pkOf(type, pk)));
        return list.isEmpty() ? null : list.get(0);
    }

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = load(entity, selectProperties, filters, null, 1);
        return found.length == 0 ? null : found[0];
    }

    /**
     * Each call in this stub reads the tables again through loadSingle and keeps no cache, unlike
     * the platform, which serves the object from its cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectProperties) {
        return loadSingle(pk, entity);
    }

    /**
     * As with the other loadSingleFromCache overloads, this stub runs the filtered load with no
     * cache each time, where the platform reads through its cache.
     */
    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return load(entity, selectProperties, filters, null, -1);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entity, selectProperties, filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject o : loadAll(type, filters)) {
            if (QFilter.testAll(filters, path -> values(o, path))) {
                list.add(o);
            }
        }
        sort(list, orderBy, BusinessDataServiceHelper::values);
        return limit(list, top).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<Object> ids = new ArrayList<>();
        for (Object pk : pks) {
            ids.add(pkOf(type, pk));
        }
        return read(type, "fid", ids).toArray(new DynamicObject[0]);
    }

    /** Stand-in only: all objects of a type, or only those a top-level "id =/in" filter names. */
    public static List<DynamicObject> loadAll(MainEntityType type, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.hasNests() && "id".equalsIgnoreCase(f.getProperty())
                        && ("=".equals(f.getCP()) || "in".equals(f.getCP()))) {
                    List<Object> ids = new ArrayList<>();
                    Object v = f.getValue();
                    Collection<?> vs = v instanceof Collection ? (Collection<?>) v
                            : v instanceof Object[] ? java.util.Arrays.asList((Object[]) v) : Collections.singletonList(v);
                    for (Object id : vs) {
                        if (id != null) {
                            ids.add(pkOf(type, id));
                        }
                    }
                    return read(type, "fid", ids);
                }
            }
        }
        return read(type, null, null);
    }

    /** Stand-in only: the values a property path reaches from an object (several through entries). */
    public static List<Object> values(DynamicObject o, String path) {
        List<Object> out = new ArrayList<>();
        collect(o, path, out);
        return out;
    }

    private static void collect(DynamicObject o, String path, List<Object> out) {
        if (o == null) {
            out.add(null);
            return;
        }
        DynamicObjectType t = o.getDataEntityType();
        DynamicProperty whole = t.getProperty(path);
        int dot = path.indexOf('.');
        DynamicProperty p = whole != null || dot < 0 ? whole : t.getProperty(path.substring(0, dot));
        String rest = whole != null || dot < 0 ? null : path.substring(dot + 1);
        if (p instanceof BasedataProp) {
            if (rest == null || "id".equalsIgnoreCase(rest)) {
                out.add(o.get(p.getName() + "_id"));
            } else {
                collect(o.getDynamicObject(p.getName()), rest, out);
            }
        } else if (p instanceof EntryProp || p instanceof MulBasedataProp) {
            for (DynamicObject row : (DynamicObjectCollection) o.get(p)) {
                if (rest != null || p instanceof MulBasedataProp) {
                    collect(row, rest == null ? "fbasedataid" : rest, out);
                }
            }
        } else if (p != null && rest == null) {
            out.add(o.get(p));
        } else {
            Object v = o.get(path);
            out.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
    }

    /** Stand-in only: sorts by "a desc, b asc" on the first value each path gives; nulls first. */
    public static <T> void sort(List<T> list, String orderBy, java.util.function.BiFunction<T, String, List<Object>> values) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<T> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<T> c = (x, y) -> {
                Object a = first(values.apply(x, words[0]));
                Object b = first(values.apply(y, words[0]));
                Integer r = a == null || b == null ? Integer.valueOf(a == null ? (b == null ? 0 : -1) : 1) : QFilter.compare(a, b);
                return r == null ? 0 : r;
            };
            c = desc ? c.reversed() : c;
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        list.sort(cmp);
    }

    private static Object first(List<Object> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    public static <T> List<T> limit(List<T> list, int top) {
        return top >= 0 && list.size() > top ? new ArrayList<>(list.subList(0, top)) : list;
    }

    private static Object pkOf(DynamicObjectType type, Object pk) {
        return type.getPrimaryKey().convert(pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : pk);
    }

    /** Rows of a type's table (all, or those whose linkColumn is in ids) with their children. */
    private static List<DynamicObject> read(DynamicObjectType type, String linkColumn, List<Object> ids) {
        return new ArrayList<>(DB.withConnection(c -> read(c, type, linkColumn, ids)).keySet());
    }

    private static Map<DynamicObject, Object> read(java.sql.Connection c, DynamicObjectType type, String linkColumn,
                                                   List<Object> ids) throws Exception {
        Map<DynamicObject, Object> found = new LinkedHashMap<>();
        if (ids != null && ids.isEmpty()) {
            return found;
        }
        String pkColumn = type.getPrimaryKey().getAlias();
        String link = linkColumn == null ? pkColumn : linkColumn;
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(type.getAlias());
        if (ids != null) {
            sql.append(" WHERE ").append(link).append(" IN (").append(String.join(",", Collections.nCopies(ids.size(), "?"))).append(')');
        }
        sql.append(type.getProperty("seq") != null ? " ORDER BY fseq, " + pkColumn : " ORDER BY " + pkColumn);
        try (PreparedStatement ps = c.prepareStatement(sql.toString())) {
            DB.bind(ps, ids == null ? null : ids.toArray());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    DynamicObject o = new DynamicObject(type);
                    for (DynamicProperty p : type.getProperties()) {
                        if (p.getAlias() != null && !p.isDbIgnore() && !(p instanceof EntryProp || p instanceof MulBasedataProp)) {
                            Object v = rs.getObject(p.getAlias());
                            if (v != null || p instanceof BasedataProp) {
                                o.set(p, v);
                            }
                        }
                    }
                    found.put(o, rs.getObject(link));
                }
            }
        }
        List<Object> parentIds = new ArrayList<>();
        for (DynamicObject o : found.keySet()) {
            parentIds.add(o.getPkValue());
        }
        for (DynamicProperty p : type.getProperties()) {
            DynamicObjectType itemType = p instanceof EntryProp ? ((EntryProp) p).getItemType()
                    : p instanceof MulBasedataProp ? ((MulBasedataProp) p).getItemType() : null;
            if (itemType == null) {
                continue;
            }
            Map<DynamicObject, Object> children = read(c, itemType, "fid", parentIds);
            Map<Object, DynamicObject> byId = new LinkedHashMap<>();
            for (DynamicObject o : found.keySet()) {
                byId.put(o.getPkValue(), o);
            }
            for (Map.Entry<DynamicObject, Object> e : children.entrySet()) {
                DynamicObject parent = byId.get(e.getValue());
                if (parent != null) {
                    e.getKey().setParent(parent);
                    ((DynamicObjectCollection) parent.get(p)).add(e.getKey());
                }
            }
        }
        return found;
    }
}
