/*
 * Keeps a pa_analysismodel object and builds table, dimension and measure helpers from it once, at
 * construction. The job DTOs use the table helper for the summary entity number, and the dimension
 * helper for the period, organisation and per-number dimensions.
 */
package kd.fi.pa.enginealgox.model.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.AnalysisModelMeasure;
import kd.fi.pa.model.anamodel.AnalysisModelTable;

/**
 * 模型配置: the analysis model of a rule run with its tables, dimensions and measures.
 */
public class AnalysisModelConfigDTO extends AbstractConfigDTO {

    private static final long serialVersionUID = 2950378519873460215L;

    private final DynamicObject analysisModel;

    private AnalysisModelTable analysisModelTable;

    private AnalysisModelDimension analysisModelDimension;

    private AnalysisModelMeasure analysisModelMeasure;

    /**
     * @param analysisModel the pa_analysismodel object
     */
    public AnalysisModelConfigDTO(DynamicObject analysisModel) {
        this.analysisModel = analysisModel;
        // initConfig is final, so this call cannot reach an override, and all three helpers exist
        // before any getter runs.
        initConfig();
    }

    @Override
    public final void initConfig() {
        // All three helpers read the same model object; if any of them throws, the whole
        // constructor fails.
        this.analysisModelTable = new AnalysisModelTable(analysisModel);
        this.analysisModelDimension = new AnalysisModelDimension(analysisModel);
        this.analysisModelMeasure = new AnalysisModelMeasure(analysisModel);
    }

    public DynamicObject getAnalysisModel() {
        return analysisModel;
    }

    public AnalysisModelTable getAnalysisModelTable() {
        return analysisModelTable;
    }

    public AnalysisModelDimension getAnalysisModelDimension() {
        return analysisModelDimension;
    }

    public AnalysisModelMeasure getAnalysisModelMeasure() {
        return analysisModelMeasure;
    }
}
