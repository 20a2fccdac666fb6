/*
 * Filters sender rows by their allocation measures. The row wrapper is built once from the input
 * row meta and reused for every row. Each allocation measure is read by name, in list order, and
 * the scan stops at the first value that parses to a non-zero BigDecimal.
 */
package kd.fi.pa.enginealgox.func.allocation;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.FilterFunction;
import kd.bos.algox.RowX;
import kd.fi.pa.algox.PARowMetaBuilder;

/**
 * Keeps the sender rows with something to allocate: a value other than zero in one of the
 * allocation measures.
 */
public class AllocationEmptyFilterFunction extends FilterFunction {

    private static final long serialVersionUID = 6012738830275418734L;

    private final PARowMetaBuilder rowMetaBuilder;

    private final List<String> allocationMeasureNumberList;

    public AllocationEmptyFilterFunction(RowMeta rowMeta, List<String> allocationMeasureNumberList) {
        this.rowMetaBuilder = new PARowMetaBuilder(rowMeta);
        this.allocationMeasureNumberList = allocationMeasureNumberList;
    }

    @Override
    public boolean test(RowX row) {
        // A null value never passes, so a row whose measures are all null or zero is dropped, and
        // an empty measure list drops every row. Values are parsed from toString, so a non-numeric
        // value throws NumberFormatException.
        return allocationMeasureNumberList.stream().map(rowMetaBuilder.create(row)::getValue)
            .anyMatch(t -> t != null && new BigDecimal(t.toString()).signum() != 0);
    }
}
