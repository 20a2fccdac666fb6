/* Stand-in for the host platform's MapFunction: turns each row into one row laid out by getResultRowMeta. */
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class MapFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Returns the result row; returning null drops the row. */
    public abstract RowX map(RowX row);

    public abstract RowMeta getResultRowMeta();
}
