/* Stand-in for the host platform's RowX: a mutable row of a dataflow job, read and written by index. */
package kd.bos.algox;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.Row;

public class RowX implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Object[] values;

    /** Keeps the given array: set writes into it. */
    public RowX(Object[] values) {
        this.values = values;
    }

    public RowX(int size) {
        this(new Object[size]);
    }

    public int size() {
        return values.length;
    }

    /** Stand-in only: the row's value array itself. */
    public Object[] values() {
        return values;
    }

    public Object get(int index) {
        return values[index];
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public String getString(int index) {
        return Row.toStr(values[index]);
    }

    public Long getLong(int index) {
        return Row.toLong(values[index]);
    }

    public Integer getInteger(int index) {
        return Row.toInteger(values[index]);
    }

    public BigDecimal getBigDecimal(int index) {
        return Row.toBigDecimal(values[index]);
    }

    public Date getDate(int index) {
        return Row.toDate(values[index]);
    }

    public Boolean getBoolean(int index) {
        return Row.toBoolean(values[index]);
    }

    public RowX copy() {
        return new RowX(values.clone());
    }
}
