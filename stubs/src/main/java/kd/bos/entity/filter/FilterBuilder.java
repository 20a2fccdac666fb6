/* Stand-in for the host platform's FilterBuilder: turns a FilterCondition's rows into a QFilter. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

/**
 * Compare types: "0" =, "1" <>, "2" >, "3" >=, "4" <, "5" <=, "6" in, "7" not in, "8" contains,
 * "9" is null, "10" is not null. "-1" and "-2" compare with another field (equal, not equal),
 * which a query filter cannot express. "and" binds tighter than "or"; brackets group.
 */
public class FilterBuilder {

    /**
     * buildFilter turns the rows into tokens: brackets, "and"/"or" words, and one-element arrays
     * that each hold a row's QFilter. The arrays keep a null from a skipped row apart from the
     * word tokens. expression, term and factor then parse the tokens, with "and" binding tighter
     * than "or". tokens and pos are shared state, reset on each build.
     */
    private static final Map<String, String> OPERATORS = Map.ofEntries(Map.entry("0", "="), Map.entry("1", "<>"),
        Map.entry("2", ">"), Map.entry("3", ">="), Map.entry("4", "<"), Map.entry("5", "<="), Map.entry("6", "in"),
        Map.entry("7", "not in"), Map.entry("8", "like"), Map.entry("9", "is null"), Map.entry("10", "is not null"));

    private static final String OR = "1";

    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;
    private List<Object> tokens;
    private int pos;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    /**
     * Builds the filter; rows on fields the entity lacks are skipped when ignoreUnknownField,
     * refused otherwise. No rows give no filter (null).
     */
    public void buildFilter(boolean ignoreUnknownField) {
        tokens = new ArrayList<>();
        pos = 0;
        List<SimpleFilterRow> rows = condition == null ? Collections.emptyList() : condition.getFilterRow();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            addBrackets(row.getLeftBracket(), "(");
            tokens.add(new Object[]{toQFilter(row, ignoreUnknownField)});
            addBrackets(row.getRightBracket(), ")");
            if (i < rows.size() - 1) {
                tokens.add(OR.equals(row.getLogic()) ? "or" : "and");
            }
        }
        qFilter = tokens.isEmpty() ? null : expression();
        if (pos < tokens.size()) {
            throw new KDBizException("Unbalanced brackets in filter condition");
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    private void addBrackets(String brackets, String bracket) {
        if (brackets != null) {
            for (char c : brackets.toCharArray()) {
                if (bracket.charAt(0) == c) {
                    tokens.add(bracket);
                }
            }
        }
    }

    private QFilter expression() {
        QFilter result = term();
        while ("or".equals(peek())) {
            pos++;
            result = join(result, "or", term());
        }
        return result;
    }

    private QFilter term() {
        QFilter result = factor();
        while ("and".equals(peek())) {
            pos++;
            result = join(result, "and", factor());
        }
        return result;
    }

    private QFilter factor() {
        Object token = tokens.get(pos++);
        if ("(".equals(token)) {
            QFilter inner = expression();
            if (!")".equals(peek())) {
                throw new KDBizException("Unbalanced brackets in filter condition");
            }
            pos++;
            return inner;
        }
        if (!(token instanceof Object[])) {
            throw new KDBizException("Unbalanced brackets in filter condition");
        }
        return (QFilter) ((Object[]) token)[0];
    }

    private Object peek() {
        return pos < tokens.size() ? tokens.get(pos) : null;
    }

    private static QFilter join(QFilter left, String logic, QFilter right) {
        if (left == null || right == null) {
            return left == null ? right : left;
        }
        return "or".equals(logic) ? left.or(right) : left.and(right);
    }

    private QFilter toQFilter(SimpleFilterRow row, boolean ignoreUnknownField) {
        String fieldName = row.getFieldName();
        if (fieldName == null || entityType.findProperty(fieldName.split("\\.")[0]) == null) {
            if (ignoreUnknownField) {
                return null;
            }
            throw new KDBizException("Field " + fieldName + " is not in entity " + entityType.getName());
        }
        String operator = OPERATORS.get(row.getCompareType());
        if (operator == null) {
            throw new KDBizException("Compare type " + row.getCompareType() + " cannot be a query filter");
        }
        List<Object> values = new ArrayList<>();
        for (FilterValue value : row.getValue()) {
            values.add(value.getValue());
        }
        if (operator.endsWith("in")) {
            return new QFilter(fieldName, operator, values);
        }
        Object value = values.isEmpty() ? null : values.get(0);
        return new QFilter(fieldName, operator, "like".equals(operator) ? "%" + value + "%" : value);
    }
}
