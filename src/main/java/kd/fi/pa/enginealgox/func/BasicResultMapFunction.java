package kd.fi.pa.enginealgox.func;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.pa.algox.PARowMetaBuilder;

/**
 * Lays each row out in the result row meta: fields both metas have keep their value by name, the
 * others are null.
 */
public class BasicResultMapFunction extends MapFunction {

    private static final long serialVersionUID = -735004127718934122L;

    private final PARowMetaBuilder rowMetaBuilder;

    private final PARowMetaBuilder resultRowMetaBuilder;

    public BasicResultMapFunction(RowMeta rowMeta, RowMeta resultRowMeta) {
        this.rowMetaBuilder = new PARowMetaBuilder(rowMeta);
        this.resultRowMetaBuilder = new PARowMetaBuilder(resultRowMeta);
    }

    @Override
    public RowX map(RowX row) {
        return resultRowMetaBuilder.createConversion(rowMetaBuilder.create(row)).getRowX();
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMetaBuilder.getRowMeta();
    }
}
