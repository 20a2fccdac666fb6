/* Stand-in for the host platform's Algo: makes in-memory data sets and keeps the dataset cache
 * that getCacheDataSet reads; putCacheDataSet (stand-in only) stores a data set and returns its id.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Algo {
    private static final Map<String, DataSet> CACHE = new ConcurrentHashMap<>();

    /** The key only names the caller's context here. */
    public static Algo create(String key) {
        return new Algo();
    }

    /** Rows are copied; each array holds the values in the order of rowMeta's fields. */
    public DataSet createDataSet(Collection<Object[]> rows, RowMeta rowMeta) {
        ArrayList<Object[]> copy = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            copy.add(row.clone());
        }
        return new DataSet(rowMeta, copy);
    }

    public static CachedDataSet getCacheDataSet(String cacheId) {
        DataSet dataSet = CACHE.get(cacheId);
        if (dataSet == null) {
            throw new IllegalArgumentException("No cached data set " + cacheId);
        }
        return new CachedDataSet(dataSet);
    }

    /** Stand-in only: caches a copy of the data set and returns the id to read it back with. */
    public static String putCacheDataSet(DataSet dataSet) {
        String cacheId = UUID.randomUUID().toString();
        CACHE.put(cacheId, dataSet.copy());
        return cacheId;
    }
}
