package kd.fi.pa.algox;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

/**
 * A RowX read and written by field name through its row meta.
 */
public class PARowXProcessor {

    private final RowMeta rowMeta;

    private final RowX rowX;

    public PARowXProcessor(RowMeta rowMeta, RowX rowX) {
        this.rowMeta = rowMeta;
        this.rowX = rowX;
    }

    /**
     * Sets the value of a field of the row meta; an unknown field fails.
     */
    public PARowXProcessor updateValue(String field, Object value) {
        rowX.set(rowMeta.getFieldIndex(field), value);
        return this;
    }

    /**
     * The value of a field, or null when the row meta has no such field.
     */
    public Object getValue(String field) {
        int index = rowMeta.getFieldIndex(field, false);
        return index < 0 ? null : rowX.get(index);
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public RowX getRowX() {
        return rowX;
    }
}
