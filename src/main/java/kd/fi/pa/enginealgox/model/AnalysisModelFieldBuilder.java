/*
 * Describes the summary row fields of one analysis model and widens datasets to them.
 * buildSelectSummaryFields re-reads the model's dimensions and measures on each call.
 * supplementSummaryFields appends those fields to a dataset's meta. SupplementMapFunction then
 * fills the appended positions of each row with type defaults, choosing CK or non-CK defaults from
 * the model table.
 */
package kd.fi.pa.enginealgox.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.pa.algox.PARowMetaBuilder;
import kd.fi.pa.algox.PARowXProcessor;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.AnalysisModelMeasure;
import kd.fi.pa.model.anamodel.AnalysisModelTable;
import kd.fi.pa.model.anamodel.Dimension;
import kd.fi.pa.model.anamodel.Measure;
import kd.fi.pa.utils.ModelUtil;

/**
 * The dataset fields of an analysis model's summary rows: id, then every dimension, then every
 * measure (ordinary ones first).
 */
public class AnalysisModelFieldBuilder {

    private final DynamicObject analysisModel;

    public AnalysisModelFieldBuilder(DynamicObject analysisModel) {
        this.analysisModel = analysisModel;
    }

    public List<Field> buildSelectSummaryFields() {
        List<Field> fields = new ArrayList<>();
        fields.add(new Field("id", DataType.LongType));
        // Dimensions come in the iteration order of the model's dimension map, each with its own
        // data type.
        for (Dimension dimension : new AnalysisModelDimension(analysisModel).getDimensionMap().values()) {
            fields.add(new Field(dimension.getNumber(), dimension.getDataType()));
        }
        AnalysisModelMeasure modelMeasure = new AnalysisModelMeasure(analysisModel);
        List<Measure> measures = new ArrayList<>(modelMeasure.getOrdMeasureList());
        measures.addAll(modelMeasure.getCalcMeasureList());
        for (Measure measure : measures) {
            // Every measure, ordinary or calculated, is typed BigDecimal, whatever its definition
            // holds.
            fields.add(new Field(measure.getNumber(), DataType.BigDecimalType));
        }
        return fields;
    }

    /**
     * Appends the summary fields the rows lack, each holding its type's default value.
     */
    public DataSetX supplementSummaryFields(DataSetX dataSetX) {
        RowMeta rowMeta = dataSetX.getRowMeta();
        boolean useCk = new AnalysisModelTable(analysisModel).isUseCk();
        // The result meta is the current meta followed by the summary fields, which is the layout
        // that SupplementMapFunction relies on.
        return dataSetX.map(new SupplementMapFunction(rowMeta,
            new PARowMetaBuilder(rowMeta).addFields(buildSelectSummaryFields().toArray(new Field[0])).getRowMeta(), useCk));
    }

    private static class SupplementMapFunction extends MapFunction {

        private static final long serialVersionUID = 3367512608458263312L;

        private final PARowMetaBuilder rowMetaBuilder;

        private final PARowMetaBuilder resultRowMetaBuilder;

        private final boolean useCk;

        /**
         * rowMeta reads the incoming rows, and resultRowMeta gives the widened layout that is
         * returned.
         */
        SupplementMapFunction(RowMeta rowMeta, RowMeta resultRowMeta, boolean useCk) {
            this.rowMetaBuilder = new PARowMetaBuilder(rowMeta);
            this.resultRowMetaBuilder = new PARowMetaBuilder(resultRowMeta);
            this.useCk = useCk;
        }

        @Override
        public RowX map(RowX row) {
            PARowXProcessor result = resultRowMetaBuilder.createConversion(rowMetaBuilder.create(row));
            Field[] fields = result.getRowMeta().getFields();
            // Starting at row.size() fills only the positions after the input's own fields, so it
            // relies on the added fields coming last. Example: a 3-field row widened to 5 fields
            // gets defaults at positions 3 and 4, while positions 0 to 2 keep the copied values.
            for (int i = row.size(); i < fields.length; i++) {
                result.updateValue(fields[i].getName(), ModelUtil.getDataTypeDefaultValue(fields[i].getDataType(), useCk));
            }
            return result.getRowX();
        }

        @Override
        public RowMeta getResultRowMeta() {
            return resultRowMetaBuilder.getRowMeta();
        }
    }
}
