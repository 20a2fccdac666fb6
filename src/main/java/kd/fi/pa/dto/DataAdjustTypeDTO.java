package kd.fi.pa.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * An adjustment type's settings for one analysis model: dimensions and measures placed first in
 * the entry, dimensions hidden there, and the check condition (JSON) with its description.
 */
public class DataAdjustTypeDTO {

    private List<Long> priorDimensions = new ArrayList<>();
    private List<Long> hideDim = new ArrayList<>();
    private List<Long> priorMeasures = new ArrayList<>();
    private String dataFilter;
    private String checkConditionDesc;

    public List<Long> getPriorDimensions() {
        return priorDimensions;
    }

    public void setPriorDimensions(List<Long> priorDimensions) {
        this.priorDimensions = priorDimensions;
    }

    public List<Long> getHideDim() {
        return hideDim;
    }

    public void setHideDim(List<Long> hideDim) {
        this.hideDim = hideDim;
    }

    public List<Long> getPriorMeasures() {
        return priorMeasures;
    }

    public void setPriorMeasures(List<Long> priorMeasures) {
        this.priorMeasures = priorMeasures;
    }

    public String getDataFilter() {
        return dataFilter;
    }

    public void setDataFilter(String dataFilter) {
        this.dataFilter = dataFilter;
    }

    public String getCheckConditionDesc() {
        return checkConditionDesc;
    }

    public void setCheckConditionDesc(String checkConditionDesc) {
        this.checkConditionDesc = checkConditionDesc;
    }
}
