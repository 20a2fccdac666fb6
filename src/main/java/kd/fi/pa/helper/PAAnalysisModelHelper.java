package kd.fi.pa.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.Dimension;

/**
 * The fields of an analysis model's dimensions as paths on its data rows.
 */
public class PAAnalysisModelHelper {

    private PAAnalysisModelHelper() {
    }

    /**
     * The dimension fields of the model: "dim.field" for each display field of a reference
     * dimension (e.g. product.number, product.name), the bare number for a plain dimension. The
     * set is a new one the caller may change.
     */
    public static Set<String> getDimFieldSet(Long analysisModelId) {
        Set<String> fields = new HashSet<>(16);
        for (Dimension dimension : new AnalysisModelDimension(analysisModelId).getDimensionMap().values()) {
            List<String> displayFields = dimension.getDisplayFieldNums();
            if (displayFields.isEmpty()) {
                fields.add(dimension.getNumber());
            }
            displayFields.forEach(t -> fields.add(dimension.getNumber() + "." + t));
        }
        return fields;
    }

    /**
     * The key field of every referenced dimension named in the set: product.number gives
     * product.id.
     */
    public static Set<String> getDimPkFieldSet(Set<String> dimFieldSet) {
        Set<String> pkFields = new HashSet<>(8);
        for (String field : dimFieldSet) {
            int dot = field.indexOf('.');
            if (dot > 0) {
                pkFields.add(field.substring(0, dot) + ".id");
            }
        }
        return pkFields;
    }
}
