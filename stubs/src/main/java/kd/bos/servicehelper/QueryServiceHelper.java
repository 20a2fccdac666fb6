/* Stand-in for the host platform's QueryServiceHelper: flat query rows whose property names are
   the selected strings ("id", "period.id", "entryentity.analmodel"; "x as y" renames). Selecting
   an entry's field gives one row per entry row, and filters on that entry then test each row. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;

/**
 * Answers queries from records held in memory, not from a database as the platform's helper does:
 * query loads records through BusinessDataServiceHelper.loadAll with the filters, splits each into
 * one context per row of the first entry whose field is selected, tests the filters again on each
 * context, then sorts, keeps the first top and copies the selected paths into rows of plain
 * properties. Only that first entry is flattened, and a record with no rows in it still gives one
 * context whose entry values are null. queryDataSet builds its whole DataSet at once from those
 * rows.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String[]> fields = new ArrayList<>();
        for (String part : selectFields.split(",")) {
            String[] pa = part.trim().split("(?i)\\s+as\\s+");
            if (!pa[0].isEmpty()) {
                fields.add(new String[]{pa[0], pa.length > 1 ? pa[1] : pa[0]});
            }
        }
        String entry = null;
        for (String[] f : fields) {
            int dot = f[0].indexOf('.');
            if (entry == null && dot > 0 && type.getProperty(f[0].substring(0, dot)) instanceof EntryProp) {
                entry = f[0].substring(0, dot).toLowerCase();
            }
        }
        List<DynamicObject[]> contexts = new ArrayList<>();
        for (DynamicObject o : BusinessDataServiceHelper.loadAll(type, filters)) {
            if (entry == null || o.getDynamicObjectCollection(entry).isEmpty()) {
                contexts.add(new DynamicObject[]{o, null});
            } else {
                for (DynamicObject row : o.getDynamicObjectCollection(entry)) {
                    contexts.add(new DynamicObject[]{o, row});
                }
            }
        }
        String flat = entry;
        List<DynamicObject[]> kept = new ArrayList<>();
        for (DynamicObject[] ctx : contexts) {
            if (QFilter.testAll(filters, path -> resolve(ctx, flat, path))) {
                kept.add(ctx);
            }
        }
        BusinessDataServiceHelper.sort(kept, orderBy, (ctx, path) -> resolve(ctx, flat, path));
        kept = BusinessDataServiceHelper.limit(kept, top);

        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String[] f : fields) {
            rowType.addProperty(rowProperty(type, f[0], f[1]));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (DynamicObject[] ctx : kept) {
            DynamicObject row = new DynamicObject(rowType);
            for (String[] f : fields) {
                List<Object> vs = resolve(ctx, flat, f[0]);
                Object v = vs.isEmpty() ? null : vs.get(0);
                row.set(f[1], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            rows.add(row);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : BusinessDataServiceHelper.load(entity, "id", filters, orderBy, top)) {
            ids.add(o.getPkValue());
        }
        return ids;
    }

    public static boolean exists(String entity, Object pk) {
        return pk != null && BusinessDataServiceHelper.loadSingle(pk, entity) != null;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, selectFields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
                                       String orderBy, int top) {
        DynamicObjectCollection rows = query(entity, selectFields, filters, orderBy, top);
        List<DynamicProperty> props = rows.getDynamicObjectType().getProperties();
        String[] names = new String[props.size()];
        DataType[] types = new DataType[props.size()];
        for (int i = 0; i < names.length; i++) {
            DynamicProperty p = props.get(i);
            names[i] = p.getName();
            types[i] = p instanceof LongProp ? DataType.LongType : p instanceof IntegerProp ? DataType.IntegerType
                    : p instanceof DecimalProp ? DataType.BigDecimalType : p instanceof BooleanProp ? DataType.BooleanType
                    : p instanceof DateTimeProp ? DataType.TimestampType : DataType.StringType;
        }
        List<Object[]> data = new ArrayList<>();
        for (DynamicObject row : rows) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = row.get(props.get(i));
            }
            data.add(values);
        }
        return Algo.create(algoKey).createDataSet(data, new RowMeta(names, types));
    }

    /** Values of a path in a query context {object, entry row or null}: paths into the flattened
     *  entry read that row. */
    private static List<Object> resolve(DynamicObject[] ctx, String entry, String path) {
        if (entry != null && path.toLowerCase().startsWith(entry + ".")) {
            return ctx[1] == null ? Collections.singletonList(null)
                    : BusinessDataServiceHelper.values(ctx[1], path.substring(entry.length() + 1));
        }
        return BusinessDataServiceHelper.values(ctx[0], path);
    }

    /** A plain property of the kind a path ends on (a reference gives its id), named as selected. */
    private static DynamicProperty rowProperty(DynamicObjectType type, String path, String name) {
        DynamicProperty p = type.getProperty(path);
        int dot = path.indexOf('.');
        if (p == null && dot > 0) {
            DynamicProperty head = type.getProperty(path.substring(0, dot));
            String rest = path.substring(dot + 1);
            if (head instanceof BasedataProp) {
                return "id".equalsIgnoreCase(rest) ? rowProperty(type, head.getName(), name)
                        : rowProperty((DynamicObjectType) ((BasedataProp) head).getComplexType(), rest, name);
            } else if (head instanceof EntryProp) {
                return rowProperty(((EntryProp) head).getItemType(), rest, name);
            } else if (head instanceof MulBasedataProp) {
                return rowProperty(((MulBasedataProp) head).getItemType(), rest, name);
            }
        }
        DynamicProperty row;
        if (p instanceof BasedataProp || p instanceof LongProp) {
            row = new LongProp();
        } else if (p instanceof IntegerProp) {
            row = new IntegerProp();
        } else if (p instanceof DecimalProp) {
            row = new DecimalProp();
        } else if (p instanceof BooleanProp) {
            row = new BooleanProp();
        } else if (p instanceof DateTimeProp) {
            row = new DateTimeProp();
        } else {
            row = new TextProp();
        }
        row.setName(name);
        return row;
    }
}
