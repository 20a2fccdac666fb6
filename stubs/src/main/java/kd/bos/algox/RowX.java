/* Stand-in for the host platform's RowX: a mutable row of a dataflow job, read and written by index. */
package kd.bos.algox;

import java.io.Serializable;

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

    public RowX copy() {
        return new RowX(values.clone());
    }
}
