/* Stand-in for the host platform's QFilter: a condition "property cp value" with and/or nests
   (which change the filter itself and return it). Evaluated in Java by test(). */
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"or", filter});
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() { return property; }
    public String getCP() { return cp; }
    public Object getValue() { return value; }
    public boolean hasNests() { return !nests.isEmpty(); }

    /** Stand-in only: whether the values that resolver gives for a property path meet the
     *  filter; nests apply left to right. */
    public boolean test(Function<String, List<Object>> resolver) {
        boolean result = testSelf(resolver.apply(property));
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(resolver);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    /** Stand-in only: all non-null filters hold. */
    public static boolean testAll(QFilter[] filters, Function<String, List<Object>> resolver) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(resolver)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(List<Object> actuals) {
        if (actuals.isEmpty()) {
            // A path with no values counts as null, so only "is null" holds; "is not null" and
            // "not in" are then false too.
            return "is null".equals(cp);
        }
        for (Object a : actuals) {
            if (match(a)) {
                return true;
            }
        }
        return false;
    }

    private boolean match(Object a) {
        switch (cp) {
            case "is null": return a == null;
            case "is not null": return a != null;
            case "in": return a != null && values().stream().anyMatch(v -> equal(a, v));
            case "not in": return a != null && values().stream().noneMatch(v -> equal(a, v));
            case "like": return a != null && like(a.toString());
            case "not like": return a != null && !like(a.toString());
            case "=": return equal(a, value);
            case "<>":
            case "!=": return a != null && value != null && !equal(a, value);
            default:
                Integer c = compare(a, value);
                if (c == null) {
                    return false;
                }
                switch (cp) {
                    case ">": return c > 0;
                    case ">=": return c >= 0;
                    case "<": return c < 0;
                    case "<=": return c <= 0;
                    default: throw new IllegalArgumentException("Unsupported operator " + cp);
                }
        }
    }

    private List<Object> values() {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    private boolean like(String s) {
        StringBuilder re = new StringBuilder();
        for (char ch : value.toString().toCharArray()) {
            // Only % and _ act as wildcards; every other character, backslash included, matches
            // itself, case-sensitively.
            re.append(ch == '%' ? ".*" : ch == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(ch)));
        }
        return s.matches("(?s)" + re);
    }

    private static boolean equal(Object a, Object b) {
        Integer c = compare(a, b);
        return c != null ? c == 0 : a != null && b != null && a.toString().equals(b.toString());
    }

    /** Stand-in only: compares two values by their kind (booleans, dates, numbers, texts); null
     *  when either is null or they cannot be compared. */
    public static Integer compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = bool(a);
            Boolean y = bool(b);
            return x == null || y == null ? null : x.compareTo(y);
        }
        if (a instanceof Date || b instanceof Date) {
            try {
                // Dates compare by the instants DynamicProperty.toDate gives; when either side
                // cannot convert, the result is null and the condition fails.
                return DynamicProperty.toDate(a).compareTo(DynamicProperty.toDate(b));
            } catch (RuntimeException e) {
                return null;
            }
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        // Texts that are neither numbers, booleans nor dates compare by Java string order,
        // case-sensitive and by UTF-16 code unit, not by a database collation.
        return a.toString().compareTo(b.toString());
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }

    private static Boolean bool(Object v) {
        String s = v.toString().trim();
        if ("1".equals(s) || "true".equalsIgnoreCase(s)) {
            return true;
        }
        if ("0".equals(s) || "false".equalsIgnoreCase(s)) {
            return false;
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(" + property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return sb.append(')').toString();
    }
}
