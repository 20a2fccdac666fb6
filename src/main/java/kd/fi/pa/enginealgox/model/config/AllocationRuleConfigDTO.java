package kd.fi.pa.enginealgox.model.config;

import java.util.List;

import kd.fi.pa.engine.model.AllocationRule;

/**
 * 分摊规则配置: the allocation rule of a run, kept under ConfigDTOEnum.ALLOCATION.
 */
public class AllocationRuleConfigDTO extends AbstractConfigDTO {

    private static final long serialVersionUID = -4913058466318950232L;

    private final AllocationRule allocationRule;

    public AllocationRuleConfigDTO(AllocationRule allocationRule) {
        this.allocationRule = allocationRule;
    }

    public AllocationRule getAllocationRule() {
        return allocationRule;
    }

    /** Numbers of the measures the rule splits over its receivers. */
    public List<String> getAllocationMeasureNumberList() {
        return allocationRule.getAllocationMeasureNumbers();
    }
}
