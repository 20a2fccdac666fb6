/*
 * Holds the compute rule for a run; ComputeBusinessDTO obtains it under the COMPUTE key, and
 * ComputeResultMapFunction reads the rule's result account and result measure from it.
 */
package kd.fi.pa.enginealgox.model.config;

import kd.fi.pa.engine.model.ComputeRule;

/**
 * @Desc: 计算规则单配置
 */
public class ComputeRuleConfigDTO extends AbstractConfigDTO {

    private static final long serialVersionUID = 3597208610631012204L;

    private ComputeRule computeRule;

    public ComputeRuleConfigDTO(ComputeRule computeRule) {
        this.computeRule = computeRule;
    }

    public ComputeRule getComputeRule() {
        return computeRule;
    }

    public void setComputeRule(ComputeRule computeRule) {
        this.computeRule = computeRule;
    }
}
