/* Stand-in for the host platform's Input of a dataflow job: a re-readable source of rows. */
package kd.bos.algo;

import java.io.Serializable;
import java.util.List;

public interface Input extends Serializable {
    RowMeta getRowMeta();

    /** Stand-in only: reads all rows; each call reads them afresh. */
    List<Object[]> read();
}
