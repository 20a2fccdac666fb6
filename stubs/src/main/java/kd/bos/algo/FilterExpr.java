/* Stand-in for the host platform's filter expressions of DataSet and DataSetX: a small parser for
 * a=1, a<>1 (or !=), >, >=, <, <=, a in (1,2), a not in (...), a like 'x%', a is [not] null,
 * 'quoted' strings, and, or, not, parentheses. Comparisons with null are false, as in SQL; numbers
 * compare by value (2 = 2L = 2.00), also against numeric text.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FilterExpr {
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:('(?:[^']|'')*')|(\\d+(?:\\.\\d+)?)|([A-Za-z_][A-Za-z0-9_.]*)|(<>|!=|>=|<=|[=<>(),-]))");

    private final RowMeta rowMeta;
    private final List<String> tokens = new ArrayList<>();
    private int pos;

    private FilterExpr(String text, RowMeta rowMeta) {
        this.rowMeta = rowMeta;
        Matcher m = TOKEN.matcher(text);
        int at = 0;
        while (at < text.length() && m.find(at) && m.start() == at) {
            tokens.add(m.group().trim());
            at = m.end();
        }
        if (!text.substring(at).trim().isEmpty()) {
            throw new IllegalArgumentException("Bad filter at '" + text.substring(at) + "' in: " + text);
        }
    }

    /** Compiles a filter over rows laid out by rowMeta; unknown fields fail here. */
    public static Predicate<Object[]> compile(String text, RowMeta rowMeta) {
        FilterExpr p = new FilterExpr(text, rowMeta);
        Predicate<Object[]> result = p.or();
        if (p.pos < p.tokens.size()) {
            throw new IllegalArgumentException("Unexpected '" + p.tokens.get(p.pos) + "' in filter: " + text);
        }
        return result;
    }

    /** Compiles a single operand (a field name or a literal) into a value reader. */
    public static Function<Object[], Object> operand(String text, RowMeta rowMeta) {
        FilterExpr p = new FilterExpr(text, rowMeta);
        Function<Object[], Object> result = p.operand();
        if (p.pos < p.tokens.size()) {
            throw new IllegalArgumentException("Not a field or literal: " + text);
        }
        return result;
    }

    private Predicate<Object[]> or() {
        Predicate<Object[]> p = and();
        while (accept("or")) {
            p = p.or(and());
        }
        return p;
    }

    private Predicate<Object[]> and() {
        Predicate<Object[]> p = not();
        while (accept("and")) {
            p = p.and(not());
        }
        return p;
    }

    private Predicate<Object[]> not() {
        if (accept("not")) {
            return not().negate();
        }
        if (accept("(")) {
            Predicate<Object[]> p = or();
            expect(")");
            return p;
        }
        return comparison();
    }

    private Predicate<Object[]> comparison() {
        Function<Object[], Object> left = operand();
        if (accept("is")) {
            boolean negated = accept("not");
            expect("null");
            return row -> (left.apply(row) == null) != negated;
        }
        boolean negated = accept("not");
        if (accept("in")) {
            expect("(");
            List<Function<Object[], Object>> items = new ArrayList<>();
            do {
                items.add(operand());
            } while (accept(","));
            expect(")");
            return row -> {
                Object v = left.apply(row);
                return v != null && items.stream().anyMatch(i -> equalValues(v, i.apply(row))) != negated;
            };
        }
        if (accept("like")) {
            Function<Object[], Object> pattern = operand();
            return row -> {
                Object v = left.apply(row);
                Object pt = pattern.apply(row);
                return v != null && pt != null && like(v.toString(), pt.toString()) != negated;
            };
        }
        if (negated) {
            throw new IllegalArgumentException("Expected in or like after not");
        }
        String op = next();
        Function<Object[], Object> right = operand();
        return row -> {
            Object a = left.apply(row);
            Object b = right.apply(row);
            if (a == null || b == null) {
                return false;
            }
            int c = compareValues(a, b);
            switch (op) {
                case "=": return c == 0;
                case "<>": case "!=": return c != 0;
                case ">": return c > 0;
                case ">=": return c >= 0;
                case "<": return c < 0;
                case "<=": return c <= 0;
                default: throw new IllegalArgumentException("Unknown operator " + op);
            }
        };
    }

    private Function<Object[], Object> operand() {
        String t = next();
        if (t.equals("-")) {
            BigDecimal n = new BigDecimal(next()).negate();
            return row -> n;
        } else if (t.startsWith("'")) {
            String s = t.substring(1, t.length() - 1).replace("''", "'");
            return row -> s;
        } else if (Character.isDigit(t.charAt(0))) {
            BigDecimal n = new BigDecimal(t);
            return row -> n;
        } else if (t.equalsIgnoreCase("null")) {
            return row -> null;
        } else if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) {
            Boolean b = Boolean.valueOf(t.toLowerCase());
            return row -> b;
        }
        int index = rowMeta.getFieldIndex(t);
        return row -> row[index];
    }

    private String next() {
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("Filter ends too early: " + tokens);
        }
        return tokens.get(pos++);
    }

    private boolean accept(String word) {
        if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String word) {
        if (!accept(word)) {
            throw new IllegalArgumentException("Expected " + word + " in filter: " + tokens);
        }
    }

    private static boolean like(String value, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            re.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
        }
        return value.matches(re.toString());
    }

    /** Equality by value: false when either side is null. */
    public static boolean equalValues(Object a, Object b) {
        return a != null && b != null && compareValues(a, b) == 0;
    }

    /** Orders two non-null values: numbers (and numeric text against numbers) by value, dates by time, else as text. */
    public static int compareValues(Object a, Object b) {
        BigDecimal na = number(a, b);
        BigDecimal nb = number(b, a);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return Row.toStr(a).compareTo(Row.toStr(b));
    }

    private static BigDecimal number(Object v, Object other) {
        boolean otherNumeric = other instanceof Number || other instanceof Boolean;
        if (v instanceof Number || (v instanceof Boolean && other instanceof Number)) {
            return Row.toBigDecimal(v);
        }
        if (v instanceof String && otherNumeric) {
            try {
                return new BigDecimal(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
