/*
 * The measures of an analysis model, in the order of its measure_entry rows.
 */
package kd.fi.pa.model.anamodel;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public class AnalysisModelMeasure {

    private final List<Measure> measureList;

    public AnalysisModelMeasure(DynamicObject analysisModel) {
        this.measureList = analysisModel.getDynamicObjectCollection("measure_entry").stream()
            .map(row -> new Measure(row.getDynamicObject("measure"))).collect(Collectors.toList());
    }

    /** The ordinary measures, those the rules write values into. */
    public List<Measure> getOrdMeasureList() {
        return measureList.stream().filter(Measure::isOrdinary).collect(Collectors.toList());
    }

    /** The calculated measures, whose values are derived from the ordinary ones. */
    public List<Measure> getCalcMeasureList() {
        return measureList.stream().filter(t -> !t.isOrdinary()).collect(Collectors.toList());
    }

    /** The numbers of the ordinary measures. */
    public List<String> getOrdMeasureNumberList() {
        return getOrdMeasureList().stream().map(Measure::getNumber).collect(Collectors.toList());
    }
}
