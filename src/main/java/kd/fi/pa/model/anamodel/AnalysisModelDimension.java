/*
 * The dimensions of an analysis model, in the order of its dimension_entry rows, keyed by number.
 * The model's organisation, period and account dimensions are the ones whose values are
 * organisations (bos_org), periods (bd_period) and accounts (bd_accountview).
 */
package kd.fi.pa.model.anamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AnalysisModelDimension {

    private static final String ORG_ENTITY = "bos_org";

    private static final String PERIOD_ENTITY = "bd_period";

    private static final String ACCOUNT_ENTITY = "bd_accountview";

    private final LinkedHashMap<String, Dimension> dimensionMap = new LinkedHashMap<>(16);

    public AnalysisModelDimension(Long analysisModelId) {
        this(BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel"));
    }

    public AnalysisModelDimension(DynamicObject analysisModel) {
        for (DynamicObject row : analysisModel.getDynamicObjectCollection("dimension_entry")) {
            Dimension dimension = new Dimension(row.getDynamicObject("dimension"), row.getString("necessity"));
            dimensionMap.put(dimension.getNumber(), dimension);
        }
    }

    public LinkedHashMap<String, Dimension> getDimensionMap() {
        return dimensionMap;
    }

    public List<String> getDimensionNumberList() {
        return new ArrayList<>(dimensionMap.keySet());
    }

    /** The dimensions a row's dimension hash covers: all of the model's. */
    public List<String> getHashDimensionNumberList() {
        return getDimensionNumberList();
    }

    /** Null when the model has no organisation dimension; likewise for period and account. */
    public Dimension getOrgDim() {
        return findBySource(ORG_ENTITY);
    }

    public Dimension getPeriodDim() {
        return findBySource(PERIOD_ENTITY);
    }

    public Dimension getAccountDim() {
        return findBySource(ACCOUNT_ENTITY);
    }

    private Dimension findBySource(String entity) {
        return dimensionMap.values().stream().filter(t -> entity.equals(Dimension.getSourceEntity(t.getDimensionDy())))
            .findFirst().orElse(null);
    }
}
