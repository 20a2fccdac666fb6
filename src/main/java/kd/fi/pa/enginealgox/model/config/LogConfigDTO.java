package kd.fi.pa.enginealgox.model.config;

import java.util.List;

/**
 * 日志配置: what a rule run is logged under and runs for: its execution log, the rule's own
 * log, the period and the organisations.
 */
public class LogConfigDTO extends AbstractConfigDTO {

    private static final long serialVersionUID = -3541176658004983317L;

    private final Long executionLogId;

    private final Long ruleExecutionLogId;

    private final Long period;

    private final List<Long> orgIds;

    public LogConfigDTO(Long executionLogId, Long ruleExecutionLogId, Long period, List<Long> orgIds) {
        this.executionLogId = executionLogId;
        this.ruleExecutionLogId = ruleExecutionLogId;
        this.period = period;
        this.orgIds = orgIds;
    }

    /** The pa_executionlog row of the run. */
    public Long getExecutionLogId() {
        return executionLogId;
    }

    public Long getRuleExecutionLogId() {
        return ruleExecutionLogId;
    }

    /** The bd_period id the run computes. */
    public Long getPeriod() {
        return period;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }
}
