/* Stand-in for the host platform's DynamicProperty: a plain holder of a property's settings;
   its alias is the database column. convert() turns a value into the property's Java type. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Holds a property's settings and converts values to the Java type that getPropertyType reports;
 * this base class reports Object, so convert returns values unchanged unless a subclass reports
 * String, Long, Integer, BigDecimal, Boolean or Date. Numeric text is trimmed before parsing, and
 * for Boolean only "1" or "true" in any case gives true. toDate reads text of at most ten
 * characters as a date at local midnight and longer text as a date-time, with a space standing for
 * the T.
 */
public class DynamicProperty implements IDataEntityProperty {
    private String name;
    private String alias;
    private LocaleString displayName;
    private boolean dbIgnore;
    private boolean mustInput;
    private int features;
    private String tableGroup = "";
    private Object defaultValue;
    private boolean enableNull;
    private IDataEntityType parent;

    public DynamicProperty() {
    }

    public DynamicProperty(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getAlias() { return alias; }
    public void setAlias(String alias) { this.alias = alias; }
    public LocaleString getDisplayName() { return displayName != null ? displayName : new LocaleString(name); }
    public void setDisplayName(LocaleString displayName) { this.displayName = displayName; }
    public boolean isDbIgnore() { return dbIgnore; }
    public void setDbIgnore(boolean dbIgnore) { this.dbIgnore = dbIgnore; }
    public boolean isMustInput() { return mustInput; }
    public void setMustInput(boolean mustInput) { this.mustInput = mustInput; }
    public void setFeatures(int features) { this.features = features; }
    public String getTableGroup() { return tableGroup; }
    public void setTableGroup(String tableGroup) { this.tableGroup = tableGroup; }
    public void setDefaultValue(Object defaultValue) { this.defaultValue = defaultValue; }
    public void setEnableNull(boolean enableNull) { this.enableNull = enableNull; }
    public IDataEntityType getParent() { return parent; }
    public void setParent(IDataEntityType parent) { this.parent = parent; }
    public Class<?> getPropertyType() { return Object.class; }

    /** Value of a fresh object: the set default, else the type's zero (0, false, ZERO) or null. */
    public Object getDefaultValue() {
        if (defaultValue != null) {
            return defaultValue;
        }
        return enableNull ? null : convert(null);
    }

    /** Converts a value to this property's Java type; null gives the type's zero or null. */
    public Object convert(Object v) {
        Class<?> t = getPropertyType();
        if (v instanceof LocaleString && t == String.class) {
            v = ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Character) {
            v = v.toString();
        }
        if (t == String.class) {
            return v == null ? null : v.toString();
        }
        if (t == Long.class) {
            return v == null ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
        }
        if (t == Integer.class) {
            return v == null ? 0 : v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
        }
        if (t == BigDecimal.class) {
            return v == null ? BigDecimal.ZERO : v instanceof BigDecimal ? v : new BigDecimal(v.toString().trim());
        }
        if (t == Boolean.class) {
            if (v == null) {
                return Boolean.FALSE;
            }
            if (v instanceof Boolean) {
                return v;
            }
            String s = v.toString().trim();
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        if (t == Date.class) {
            return toDate(v);
        }
        return v;
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date && !(v instanceof Timestamp) && !(v instanceof java.sql.Date)) {
            return (Date) v;
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) v).atZone(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof LocalDate) {
            return Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        return s.length() <= 10 ? toDate(LocalDate.parse(s)) : toDate(LocalDateTime.parse(s.replace(' ', 'T')));
    }

    @Override
    public String toString() {
        return name;
    }
}
