package kd.fi.pa.enginealgox.func.derivation;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.RowMeta;
import kd.bos.algox.FilterFunction;
import kd.bos.algox.RowX;

/**
 * Keeps the rows that hold a non-zero value in at least one of the measures; a measure the rows
 * lack is not looked at.
 */
public class DerivationEmptyFilterFunction extends FilterFunction {

    private static final long serialVersionUID = -1032596615786023177L;

    private final int[] measureIndexes;

    public DerivationEmptyFilterFunction(RowMeta rowMeta, List<String> measureNumberList) {
        List<Integer> indexes = measureNumberList.stream().map(t -> rowMeta.getFieldIndex(t, false))
            .filter(t -> t >= 0).collect(Collectors.toList());
        this.measureIndexes = indexes.stream().mapToInt(Integer::intValue).toArray();
    }

    @Override
    public boolean test(RowX row) {
        for (int index : measureIndexes) {
            Object value = row.get(index);
            if (value != null && new BigDecimal(value.toString()).signum() != 0) {
                return true;
            }
        }
        return false;
    }
}
