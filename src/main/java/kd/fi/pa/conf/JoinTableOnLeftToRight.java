/*
 * Holds one join condition as four immutable strings. JoinTableRelation builds these from its
 * entry rows, and JoinTableServiceImpl groups them by right bill. It joins on columns named
 * bill_field, so the bill and field texts must match the queried bills' entity numbers and
 * selected fields.
 */
package kd.fi.pa.conf;

import java.io.Serializable;

/**
 * One join condition of a fetch function: leftbill.leftfieldv = rightbill.rightfieldv. Bills are
 * named by their entity number.
 */
public class JoinTableOnLeftToRight implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String leftbill;
    private final String leftfieldv;
    private final String rightbill;
    private final String rightfieldv;

    public JoinTableOnLeftToRight(String leftbill, String leftfieldv, String rightbill, String rightfieldv) {
        this.leftbill = leftbill;
        this.leftfieldv = leftfieldv;
        this.rightbill = rightbill;
        this.rightfieldv = rightfieldv;
    }

    public String getLeftbill() {
        return leftbill;
    }

    public String getLeftfieldv() {
        return leftfieldv;
    }

    public String getRightbill() {
        return rightbill;
    }

    public String getRightfieldv() {
        return rightfieldv;
    }
}
