/* Stand-in for the host platform's FlatMapFunction: turns each row into any number of rows laid out by getResultRowMeta. */
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class FlatMapFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Hands every result row to the collector. */
    public abstract void flatMap(RowX row, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
