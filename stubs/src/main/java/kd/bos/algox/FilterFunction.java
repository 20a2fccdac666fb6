/* Stand-in for the host platform's FilterFunction of DataSetX.filter: keeps the rows for which test is true. */
package kd.bos.algox;

import java.io.Serializable;

public abstract class FilterFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract boolean test(RowX row);
}
