/*
 * Builds the row script from the condition's rows one at a time. buildScript brackets and joins
 * the rows, and compare writes each row's test. isNumeric and findProperty look up field metadata,
 * which picks numeric or text comparison. operand, access and literal write the script's pieces. A
 * missing field or an unknown compare type throws KDBizException while the script is being built.
 */
package kd.fi.pa.common.util;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;

/**
 * Turns a filter condition on an entity into a JavaScript boolean expression over one data row,
 * bound as the map {@code row} from field path (e.g. "amount", "product.number") to value. Numeric
 * fields compare as numbers, the others as text; "and" and "or" join the rows, with the rows'
 * brackets. Compare types are those FilterBuilder lists; "-1" and "-2" compare the row's field
 * with the field named by its first value (equal, not equal).
 */
public class ScriptBuilder {

    /**
     * Maps compare type codes to script operators. Types "6" to "10" are absent because compare
     * writes those expressions itself.
     */
    private static final Map<String, String> OPERATORS =
        Map.of("0", "==", "1", "!=", "2", ">", "3", ">=", "4", "<", "5", "<=", "-1", "==", "-2", "!=");

    private final MainEntityType entityType;

    private final FilterCondition filterCondition;

    /**
     * The condition is read anew on each buildScript call, and the entity type is used only to
     * look up field properties.
     */
    public ScriptBuilder(MainEntityType entityType, FilterCondition filterCondition) {
        this.entityType = entityType;
        this.filterCondition = filterCondition;
    }

    /**
     * The script, e.g. {@code (String(row["product.number"]) == "p1") && (Number(row["amount"]) > 0)};
     * no rows give {@code true}.
     */
    public ValueAndDesc buildScript() {
        StringBuilder script = new StringBuilder();
        List<SimpleFilterRow> rows = filterCondition.getFilterRow();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            // Only the "(" characters of the bracket text are kept. A null bracket becomes "null"
            // through String.valueOf, and stripping then leaves it empty.
            String left = String.valueOf(row.getLeftBracket()).replaceAll("[^(]", "");
            String right = String.valueOf(row.getRightBracket()).replaceAll("[^)]", "");
            List<Object> values = row.getValue().stream().map(FilterValue::getValue).collect(Collectors.toList());
            // Each comparison gets its own parentheses, so an inner "||", as in the null test,
            // cannot bind to the neighbouring rows.
            script.append(left).append('(').append(compare(row.getFieldName(), row.getCompareType(), values))
                .append(')').append(right);
            // A row's logic joins it to the next row, so the last row's logic is never read; "1"
            // gives "||" and any other value gives "&&".
            if (i < rows.size() - 1) {
                script.append("1".equals(row.getLogic()) ? " || " : " && ");
            }
        }
        return new ValueAndDesc(script.length() == 0 ? "true" : script.toString());
    }

    private String compare(String field, String compareType, List<Object> values) {
        boolean numeric = isNumeric(field);
        String operand = operand(field, numeric);
        // An empty value list gives null, which literal writes as 0 or "".
        Object first = values.isEmpty() ? null : values.get(0);
        switch (compareType) {
            case "0": case "1": case "2": case "3": case "4": case "5":
                // For example, numeric "amount" with type "2" and value "5.0" gives
                // Number(row["amount"]) > 5.0.
                return operand + " " + OPERATORS.get(compareType) + " " + literal(first, numeric);
            case "-1": case "-2":
                String other = String.valueOf(first);
                // The second field is looked up only when the first is numeric, and it throws if
                // it does not exist.
                boolean bothNumeric = numeric && isNumeric(other);
                return operand(field, bothNumeric) + " " + OPERATORS.get(compareType) + " " + operand(other, bothNumeric);
            case "6": case "7":
                // "6" tests membership and "7" tests non-membership. The literals share the
                // field's numeric flag, so the script's strict indexOf compares values of the same
                // kind.
                return "[" + values.stream().map(t -> literal(t, numeric)).collect(Collectors.joining(",")) + "].indexOf("
                    + operand + ")" + ("6".equals(compareType) ? " >= 0" : " < 0");
            case "8":
                // "8" is a contains test, always done on text.
                return operand(field, false) + ".indexOf(" + literal(first, false) + ") >= 0";
            case "9": case "10":
                // an empty reference holds id 0
                String isNull = access(field) + " == null || String(" + access(field) + ").trim() == \"\""
                    + (findProperty(field) instanceof BasedataProp ? " || String(" + access(field) + ") == \"0\"" : "");
                // "10" is the negation of the "9" empty test.
                return "9".equals(compareType) ? isNull : "!(" + isNull + ")";
            default:
                throw new KDBizException(ResManager.loadKDString("过滤条件的比较方式%s不支持。", "ScriptBuilder_0",
                    "fi-pa-business", compareType));
        }
    }

    private static String access(String field) {
        // JSON encoding quotes and escapes the path, so a field name that contains quotes still
        // yields a valid key.
        return "row[" + SerializationUtils.toJsonString(field) + "]";
    }

    private static String operand(String field, boolean numeric) {
        return (numeric ? "Number(" : "String(") + access(field) + ")";
    }

    private static String literal(Object value, boolean numeric) {
        if (numeric) {
            // A null value gives 0. Otherwise the trimmed text must parse as BigDecimal or a
            // NumberFormatException follows, and toPlainString avoids exponent form, so 1E+3
            // becomes 1000.
            return value == null ? "0" : new BigDecimal(value.toString().trim()).toPlainString();
        }
        return SerializationUtils.toJsonString(value == null ? "" : value.toString());
    }

    private boolean isNumeric(String field) {
        DynamicProperty property = findProperty(field);
        if (property == null) {
            throw new KDBizException(ResManager.loadKDString("过滤字段%s不存在。", "ScriptBuilder_1", "fi-pa-business", field));
        }
        Class<?> type = property.getPropertyType();
        // Reference fields count as text even when their property type is Long.
        return !(property instanceof BasedataProp) && (type == BigDecimal.class || type == Integer.class || type == Long.class);
    }

    /** The property of a field path: "product.number" is number of product's referenced entity. */
    private DynamicProperty findProperty(String field) {
        // The limit of 2 keeps "a.b.c" as "a" and "b.c", and the rest is looked up as one name on
        // the referenced entity.
        String[] path = field.split("\\.", 2);
        DynamicProperty property = entityType.findProperty(path[0]);
        if (path.length == 1 || !(property instanceof BasedataProp)) {
            // A dotted path whose first part is not a reference returns null, which isNumeric
            // reports as a missing field.
            return path.length == 1 ? property : null;
        }
        DynamicObjectType refType = EntityMetadataCache.getDataEntityType(((BasedataProp) property).getBaseEntityId());
        return refType.findProperty(path[1]);
    }

    /**
     * 脚本: the built script text.
     */
    public static class ValueAndDesc {

        private final String value;

        public ValueAndDesc(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
