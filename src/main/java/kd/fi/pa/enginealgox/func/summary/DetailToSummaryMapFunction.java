package kd.fi.pa.enginealgox.func.summary;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.pa.algox.PAIdCreator;
import kd.fi.pa.algox.PARowMetaBuilder;
import kd.fi.pa.algox.PARowXProcessor;
import kd.fi.pa.model.anamodel.AnalysisModelMeasure;
import kd.fi.pa.model.anamodel.Measure;

/**
 * Turns a detail row into a summary row of its own (CK summaries are inserted per detail row and
 * add up when read): the fields the summary meta shares with the detail row are copied, the row
 * gets a new id, and an ordinary measure without a value holds zero.
 */
public class DetailToSummaryMapFunction extends MapFunction {

    private static final long serialVersionUID = 4419283164309511370L;

    private final PARowMetaBuilder rowMetaBuilder;

    private final PARowMetaBuilder resultRowMetaBuilder;

    private final List<String> measureNumberList;

    private final PAIdCreator idCreator = new PAIdCreator();

    public DetailToSummaryMapFunction(RowMeta rowMeta, RowMeta resultRowMeta, AnalysisModelMeasure analysisModelMeasure) {
        this.rowMetaBuilder = new PARowMetaBuilder(rowMeta);
        this.resultRowMetaBuilder = new PARowMetaBuilder(resultRowMeta);
        this.measureNumberList = analysisModelMeasure.getOrdMeasureList().stream().map(Measure::getNumber)
            .filter(t -> resultRowMeta.getFieldIndex(t, false) >= 0).collect(Collectors.toList());
    }

    @Override
    public RowX map(RowX row) {
        PARowXProcessor summary = resultRowMetaBuilder.createConversion(rowMetaBuilder.create(row));
        for (String measure : measureNumberList) {
            if (summary.getValue(measure) == null) {
                summary.updateValue(measure, BigDecimal.ZERO);
            }
        }
        if (summary.getRowMeta().getFieldIndex("id", false) >= 0) {
            summary.updateValue("id", idCreator.getId());
        }
        return summary.getRowX();
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMetaBuilder.getRowMeta();
    }
}
