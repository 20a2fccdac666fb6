/* Stand-in for the host platform's SaveServiceHelper: writes objects to their H2 tables in one
   transaction. An object whose id exists is updated, else inserted (an id of 0 gets a new one);
   entry and multi-basedata rows are rewritten. */
package kd.bos.servicehelper.operation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject... objects) {
        DB.withConnection(c -> {
            for (DynamicObject o : objects) {
                write(c, o.getDataEntityType(), o, null);
            }
            return null;
        });
        return objects;
    }

    public static void update(DynamicObject... objects) {
        save(objects);
    }

    private static void write(Connection c, DynamicObjectType type, DynamicObject o, Object parentId) throws Exception {
        DynamicProperty pk = type.getPrimaryKey();
        Object id = o.get(pk);
        if (id == null || id instanceof Number && ((Number) id).longValue() == 0L) {
            id = DB.genLongId(type.getAlias());
            o.set(pk, id);
        }
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        if (parentId != null) {
            columns.add("fid");
            values.add(parentId);
        }
        for (DynamicProperty p : type.getProperties()) {
            if (p == pk || p.getAlias() == null || p.isDbIgnore() || p instanceof EntryProp || p instanceof MulBasedataProp) {
                continue;
            }
            columns.add(p.getAlias());
            values.add(DB.toSql(p instanceof BasedataProp ? o.get(p.getName() + "_id") : o.get(p)));
        }
        boolean exists;
        try (PreparedStatement ps = c.prepareStatement("SELECT 1 FROM " + type.getAlias() + " WHERE " + pk.getAlias() + " = ?")) {
            ps.setObject(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                exists = rs.next();
            }
        }
        String sql;
        if (exists) {
            sql = "UPDATE " + type.getAlias() + " SET " + String.join(" = ?, ", columns) + " = ? WHERE " + pk.getAlias() + " = ?";
        } else {
            columns.add(pk.getAlias());
            sql = "INSERT INTO " + type.getAlias() + " (" + String.join(", ", columns) + ") VALUES ("
                    + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")";
        }
        values.add(id);
        if (!columns.isEmpty() || !exists) {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                DB.bind(ps, values.toArray());
                ps.executeUpdate();
            }
        }
        for (DynamicProperty p : type.getProperties()) {
            DynamicObjectType itemType = p instanceof EntryProp ? ((EntryProp) p).getItemType()
                    : p instanceof MulBasedataProp ? ((MulBasedataProp) p).getItemType() : null;
            if (itemType != null) {
                deleteRows(c, itemType, Collections.singletonList(id));
                int seq = 0;
                for (DynamicObject row : (DynamicObjectCollection) o.get(p)) {
                    seq++;
                    if (itemType.getProperty("seq") != null && row.getInt("seq") == 0) {
                        row.set("seq", seq);
                    }
                    write(c, itemType, row, id);
                }
            }
        }
    }

    /** Deletes the rows of an item type under the given parents, and their own child rows. */
    private static void deleteRows(Connection c, DynamicObjectType type, List<Object> parentIds) throws Exception {
        String where = " WHERE fid IN (" + String.join(",", Collections.nCopies(parentIds.size(), "?")) + ")";
        List<Object> ids = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement("SELECT " + type.getPrimaryKey().getAlias() + " FROM " + type.getAlias() + where)) {
            DB.bind(ps, parentIds.toArray());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ids.add(rs.getObject(1));
                }
            }
        }
        if (ids.isEmpty()) {
            return;
        }
        for (DynamicProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                deleteRows(c, ((EntryProp) p).getItemType(), ids);
            } else if (p instanceof MulBasedataProp) {
                deleteRows(c, ((MulBasedataProp) p).getItemType(), ids);
            }
        }
        try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + type.getAlias() + where)) {
            DB.bind(ps, parentIds.toArray());
            ps.executeUpdate();
        }
    }
}
