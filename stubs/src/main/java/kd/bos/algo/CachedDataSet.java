/* Stand-in for the host platform's cached data set handle returned by Algo.getCacheDataSet. */
package kd.bos.algo;

public class CachedDataSet {
    private final DataSet dataSet;

    CachedDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    /** A fresh copy of the cached rows; the cache keeps them, whatever the flag says. */
    public DataSet toDataSet(Algo algo, boolean closeCache) {
        return dataSet.copy();
    }
}
