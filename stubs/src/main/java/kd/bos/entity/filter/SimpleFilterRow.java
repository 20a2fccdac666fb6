/* Stand-in for the host platform's SimpleFilterRow: one row of a stored filter. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * fieldName is a property of the filtered entity (a dotted path reaches into a reference);
 * compareType is one of the codes FilterBuilder lists; logic joins this row to the next one
 * ("0" and, "1" or); leftBracket and rightBracket hold the brackets opened before and closed
 * after the row, e.g. "((" and ")".
 */
public class SimpleFilterRow {

    private String fieldName;
    private String compareType;
    private List<FilterValue> value = new ArrayList<>();
    private String logic = "0";
    private String leftBracket = "";
    private String rightBracket = "";

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public List<FilterValue> getValue() {
        return value;
    }

    public void setValue(List<FilterValue> value) {
        this.value = value;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }

    public String getLeftBracket() {
        return leftBracket;
    }

    public void setLeftBracket(String leftBracket) {
        this.leftBracket = leftBracket;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public void setRightBracket(String rightBracket) {
        this.rightBracket = rightBracket;
    }
}
