/* Stand-in for the host platform's Output of a dataflow job: open, one write per row, close. */
package kd.bos.algo;

import java.io.Serializable;

public interface Output extends Serializable {
    void open();

    void write(Object[] row);

    void close();

    RowMeta getRowMeta();
}
