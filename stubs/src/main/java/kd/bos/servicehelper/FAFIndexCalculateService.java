/* Stand-in for the host platform's FAFIndexCalculateService, the indicator calculation service of
   another application: it answers from indicator value rows given to it beforehand (putIndexValues,
   stand-in only), keeps the rows that match the parameters, caches them as a dataset and returns
   code "success" and the cacheId. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.RowMeta;
import kd.bos.exception.KDBizException;

public class FAFIndexCalculateService {

    private static final Map<Long, IndexValues> VALUES = new ConcurrentHashMap<>();

    private static class IndexValues {
        final Map<Long, String> dimensionColumns;
        final RowMeta rowMeta;
        final List<Object[]> rows;

        IndexValues(Map<Long, String> dimensionColumns, RowMeta rowMeta, List<Object[]> rows) {
            this.dimensionColumns = dimensionColumns;
            this.rowMeta = rowMeta;
            this.rows = rows;
        }
    }

    /** Stand-in only: the value rows of an indicator (replacing earlier ones); dimensionColumns
        names the column that holds each dimension's values, by dimension id. */
    public static void putIndexValues(Long indexId, Map<Long, String> dimensionColumns, RowMeta rowMeta,
            List<Object[]> rows) {
        VALUES.put(indexId, new IndexValues(new HashMap<>(dimensionColumns), rowMeta, new ArrayList<>(rows)));
    }

    /**
     * Keeps the rows whose value of each parameter dimension is one of the given values (compared
     * as text); an empty value list or a dimension without a column does not restrict. Only
     * comparison type "00" (no comparison) is computed.
     */
    public static Map<String, Object> commitComparisonCalculate(Long indexId, Map<Long, Object[]> params,
            Map<String, Object> comparison) {
        IndexValues values = VALUES.get(indexId);
        if (values == null) {
            throw new KDBizException("Indicator " + indexId + " has no values");
        }
        if (!"00".equals(comparison.get("comparisonType"))) {
            throw new KDBizException("Comparison type " + comparison.get("comparisonType") + " is not supported");
        }
        List<Object[]> kept = new ArrayList<>();
        for (Object[] row : values.rows) {
            boolean match = true;
            for (Map.Entry<Long, Object[]> param : params.entrySet()) {
                String column = values.dimensionColumns.get(param.getKey());
                if (column != null && param.getValue().length > 0) {
                    Set<String> wanted = Arrays.stream(param.getValue()).map(String::valueOf).collect(Collectors.toSet());
                    match &= wanted.contains(String.valueOf(row[values.rowMeta.getFieldIndex(column)]));
                }
            }
            if (match) {
                kept.add(row);
            }
        }
        String cacheId = Algo.putCacheDataSet(Algo.create(FAFIndexCalculateService.class.getName())
                .createDataSet(kept, values.rowMeta));
        Map<String, Object> result = new HashMap<>(4);
        result.put("code", "success");
        result.put("cacheId", cacheId);
        return result;
    }
}
