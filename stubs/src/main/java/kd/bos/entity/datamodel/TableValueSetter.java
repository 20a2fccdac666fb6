/* Stand-in for the host platform's TableValueSetter: column-wise values of table rows, by field name. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final Map<String, List<Object>> fields = new LinkedHashMap<>();

    public TableValueSetter(String... fieldNames) {
        for (String fieldName : fieldNames) {
            fields.put(fieldName, new ArrayList<>());
        }
    }

    /** Sets the values of a field, one per row; a field set again is replaced. */
    public void addField(String fieldName, Object... values) {
        fields.put(fieldName, new ArrayList<>(Arrays.asList(values)));
    }

    /** Appends one row, its values in the order the fields were declared. */
    public void addRow(Object... values) {
        int i = 0;
        for (List<Object> column : fields.values()) {
            column.add(i < values.length ? values[i] : null);
            i++;
        }
    }

    /** The value of a field in a row, or null when the field or row is absent. */
    public Object get(String fieldName, int rowIndex) {
        List<Object> column = fields.get(fieldName);
        return column == null || rowIndex >= column.size() ? null : column.get(rowIndex);
    }

    /** The number of rows: the longest field's value count. */
    public int getCount() {
        return fields.values().stream().mapToInt(List::size).max().orElse(0);
    }
}
