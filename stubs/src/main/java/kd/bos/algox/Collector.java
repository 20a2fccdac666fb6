/* Stand-in for the host platform's Collector: receives the rows a FlatMapFunction produces. */
package kd.bos.algox;

public interface Collector {
    void collect(RowX row);
}
