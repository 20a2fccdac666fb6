/* Stand-in for the host platform's EntityMetadataCache: builds entity types from
   metadata/<entity>.json on the classpath, or from JSON registered at run time (stand-in only:
   register), and creates their H2 tables on first use. */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;

/**
 * getDataEntityType returns the cached type, or else builds it under the class lock from
 * registered JSON ahead of the classpath file, failing with KDBizException when neither exists.
 * build gives every type an id column fid, every entry fentryid plus seq in fseq, and every
 * multi-basedata row fpkid plus fbasedataid, and caches the type only after its tables exist.
 * Unnamed tables default to t_<entity>, entry tables to <parent table>_<entry>, and columns to
 * f<name>, with id appended for basedata, so a field {"name":"org","type":"basedata"} becomes a
 * BIGINT column forgid. ensureTable only creates tables and adds missing columns, never dropping
 * or retyping one. Because register rebuilds and re-caches, a later lookup returns the new type.
 */
public class EntityMetadataCache {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, String> REGISTERED = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entity) {
        MainEntityType t = TYPES.get(entity);
        if (t != null) {
            return t;
        }
        synchronized (EntityMetadataCache.class) {
            t = TYPES.get(entity);
            if (t == null) {
                String json = REGISTERED.containsKey(entity) ? REGISTERED.get(entity) : readResource(entity);
                if (json == null) {
                    throw new KDBizException("No metadata of entity " + entity);
                }
                t = build(json);
            }
            return t;
        }
    }

    /** Stand-in only: defines (or redefines) an entity from metadata JSON text; returns its type. */
    public static synchronized MainEntityType register(String json) {
        MainEntityType t = build(json);
        REGISTERED.put(t.getName(), json);
        return t;
    }

    private static String readResource(String entity) {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        InputStream in = (cl != null ? cl : EntityMetadataCache.class.getClassLoader())
                .getResourceAsStream("metadata/" + entity + ".json");
        if (in == null) {
            return null;
        }
        try (InputStream is = in) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new KDBizException("Cannot read metadata of " + entity + ": " + e.getMessage());
        }
    }

    private static MainEntityType build(String json) {
        JsonNode n;
        try {
            n = MAPPER.readTree(json);
        } catch (IOException e) {
            throw new KDBizException("Bad metadata JSON: " + e.getMessage());
        }
        String entity = n.path("entity").asText();
        MainEntityType t;
        if (n.path("basedata").asBoolean()) {
            BasedataEntityType bt = new BasedataEntityType(entity);
            bt.setMasteridType(n.path("masteridtype").asInt());
            t = bt;
        } else {
            t = new MainEntityType(entity);
        }
        t.setAlias(n.path("table").asText("t_" + entity));
        t.addProperty(prop(new LongProp(), "id", "fid"));
        fill(t, n);
        n.path("operations").fields().forEachRemaining(e -> t.getOperations().put(e.getKey(), e.getValue().asText()));
        Map<String, Map<String, String>> tables = new LinkedHashMap<>();
        tables(t, null, tables);
        tables.forEach(EntityMetadataCache::ensureTable);
        TYPES.put(entity, t);
        return t;
    }

    private static void fill(EntityType t, JsonNode n) {
        for (JsonNode f : n.path("fields")) {
            t.addProperty(field(f));
        }
        for (JsonNode e : n.path("entries")) {
            String name = e.path("name").asText();
            EntityType et = new EntityType(name);
            et.setParent(t);
            et.setAlias(e.path("table").asText(t.getAlias() + "_" + name));
            et.addProperty(prop(new LongProp(), "id", "fentryid"));
            et.addProperty(prop(new IntegerProp(), "seq", "fseq"));
            fill(et, e);
            t.addProperty(prop(new EntryProp(name, et), name, null));
        }
    }

    private static DynamicProperty field(JsonNode f) {
        String name = f.path("name").asText();
        String type = f.path("type").asText("text");
        String column = f.path("column").asText("f" + name + ("basedata".equals(type) ? "id" : ""));
        DynamicProperty p;
        switch (type) {
            case "integer": p = new IntegerProp(); break;
            case "long": p = new LongProp(); break;
            case "decimal": p = new DecimalProp(); break;
            case "boolean": p = new BooleanProp(); break;
            case "date": p = new DateTimeProp(); break;
            case "combo":
                ComboProp cp = new ComboProp();
                for (JsonNode item : f.path("items")) {
                    cp.getComboItems().add(new ValueMapItem(null, item.path("value").asText(),
                            new LocaleString(item.path("name").asText())));
                }
                p = cp;
                break;
            case "basedata":
                BasedataProp bp = new BasedataProp();
                bp.setBaseEntityId(f.path("entity").asText());
                p = bp;
                break;
            case "mulbasedata":
                EntityType it = new EntityType(name);
                it.setAlias(f.path("table").asText("t_" + name));
                it.addProperty(prop(new LongProp(), "id", "fpkid"));
                BasedataProp ref = new BasedataProp();
                ref.setBaseEntityId(f.path("entity").asText());
                it.addProperty(prop(ref, "fbasedataid", "fbasedataid"));
                p = new MulBasedataProp(name, it);
                column = null;
                break;
            default: p = new TextProp();
        }
        prop(p, name, column);
        if (f.has("caption")) {
            p.setDisplayName(new LocaleString(f.path("caption").asText()));
        }
        return p;
    }

    private static DynamicProperty prop(DynamicProperty p, String name, String column) {
        p.setName(name);
        p.setAlias(column);
        return p;
    }

    /** Columns (name to SQL type, primary key first) of the tables of a type, its entries and
     *  multi-basedata rows; child tables link to their parent by fid. */
    private static void tables(EntityType t, String parentColumn, Map<String, Map<String, String>> tables) {
        Map<String, String> columns = tables.computeIfAbsent(t.getAlias().toUpperCase(), k -> new LinkedHashMap<>());
        columns.put(t.getPrimaryKey().getAlias(), "BIGINT PRIMARY KEY");
        if (parentColumn != null) {
            columns.put(parentColumn, "BIGINT");
        }
        for (DynamicProperty p : t.getProperties()) {
            if (p instanceof EntryProp) {
                tables((EntityType) ((EntryProp) p).getItemType(), "fid", tables);
            } else if (p instanceof MulBasedataProp) {
                tables((EntityType) ((MulBasedataProp) p).getItemType(), "fid", tables);
            } else if (p != t.getPrimaryKey() && !p.isDbIgnore() && p.getAlias() != null) {
                columns.putIfAbsent(p.getAlias(), sqlType(p));
            }
        }
    }

    /** Creates the table, or adds the columns it lacks. */
    private static void ensureTable(String table, Map<String, String> columns) {
        Set<String> existing = DB.query(DBRoute.of("meta"),
                "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = ?", new Object[]{table}, rs -> {
                    Set<String> names = new HashSet<>();
                    while (rs.next()) {
                        names.add(rs.getString(1).toUpperCase());
                    }
                    return names;
                });
        for (Map.Entry<String, String> c : columns.entrySet()) {
            if (existing.isEmpty()) {
                DB.execute(DBRoute.of("meta"), "CREATE TABLE IF NOT EXISTS " + table + " (" + c.getKey() + " " + c.getValue() + ")");
                existing.add(c.getKey().toUpperCase());
            } else if (existing.add(c.getKey().toUpperCase())) {
                DB.execute(DBRoute.of("meta"), "ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + c.getKey() + " " + c.getValue());
            }
        }
    }

    private static String sqlType(DynamicProperty p) {
        Class<?> c = p instanceof BasedataProp ? Long.class : p.getPropertyType();
        if (c == Long.class) {
            return "BIGINT";
        }
        if (c == Integer.class) {
            return "INT";
        }
        if (c == java.math.BigDecimal.class) {
            return "DECIMAL(38,10)";
        }
        if (c == Boolean.class) {
            return "CHAR(1)";
        }
        if (c == java.util.Date.class) {
            return "TIMESTAMP";
        }
        return "VARCHAR";
    }
}
