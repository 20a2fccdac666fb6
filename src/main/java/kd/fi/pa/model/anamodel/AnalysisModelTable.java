/*
 * Names the data entities of an analysis model and tells whether they exist. Creating a model's
 * data tables defines two entities at run time: its detail entity pa_<number>_detail, holding the
 * rows the rules write, and its summary entity pa_<number>_summary, holding their totals per
 * dimension combination (number in lower case). useck says whether the summary rows are inserted
 * from the detail rows (CK) rather than updated in place.
 */
package kd.fi.pa.model.anamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AnalysisModelTable {

    private final String modelNumber;

    private final boolean useCk;

    public AnalysisModelTable(DynamicObject analysisModel) {
        this.modelNumber = analysisModel.getString("number");
        this.useCk = analysisModel.getBoolean("useck");
    }

    public String buildDetailEntityNum() {
        return buildEntityNum(modelNumber, "detail");
    }

    public String buildSummaryEntityNum() {
        return buildEntityNum(modelNumber, "summary");
    }

    public boolean isUseCk() {
        return useCk;
    }

    /**
     * True when the model exists and both its detail and summary entities are defined.
     */
    public static boolean isTableCreated(Long analysisModelId) {
        DynamicObject model = QueryServiceHelper.queryOne("pa_analysismodel", "number",
            new QFilter("id", "=", analysisModelId).toArray());
        if (model == null) {
            return false;
        }
        String number = model.getString("number");
        return isEntityDefined(buildEntityNum(number, "detail")) && isEntityDefined(buildEntityNum(number, "summary"));
    }

    private static String buildEntityNum(String modelNumber, String kind) {
        return "pa_" + modelNumber.toLowerCase() + "_" + kind;
    }

    private static boolean isEntityDefined(String entityNumber) {
        try {
            return EntityMetadataCache.getDataEntityType(entityNumber) != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * The fields the summary table is sharded by, which an update of a summary row names besides
     * its id: the model's organisation and period dimensions.
     */
    public java.util.List<String> buildSummaryShardingFields() {
        DynamicObject model = QueryServiceHelper.queryOne("pa_analysismodel", "id",
            new QFilter("number", "=", modelNumber).toArray());
        AnalysisModelDimension dimension = new AnalysisModelDimension(model.getLong("id"));
        return java.util.stream.Stream.of(dimension.getOrgDim(), dimension.getPeriodDim()).filter(java.util.Objects::nonNull)
            .map(Dimension::getNumber).collect(java.util.stream.Collectors.toList());
    }
}
