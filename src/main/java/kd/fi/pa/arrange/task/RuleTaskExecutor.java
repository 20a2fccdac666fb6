/*
 * Runs a rule node: its rule (a compute, allocation or derivation rule, found by its id) through
 * the rule service of that rule type, for the node's model, period and organisations.
 */
package kd.fi.pa.arrange.task;

import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.arrange.model.ProcessInstance;
import kd.fi.pa.arrange.model.ProcessNode;
import kd.fi.pa.engine.model.AllocationRule;
import kd.fi.pa.engine.model.ComputeRule;
import kd.fi.pa.engine.model.DerivationRule;
import kd.fi.pa.enginealgox.model.config.AllocationRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.ComputeRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.DerivationRuleConfigDTO;
import kd.fi.pa.enginealgox.service.AllocationAlgoXService;
import kd.fi.pa.enginealgox.service.ComputeAlgoXService;
import kd.fi.pa.enginealgox.service.DerivationAlgoXService;

/**
 * Subclasses AbstractTaskExecutor: exec and run handle the node's state and node log. Anything
 * thrown from execute, including the missing-rule error below, ends the node FAILED, and no
 * successor starts.
 */
public class RuleTaskExecutor extends AbstractTaskExecutor {

    public RuleTaskExecutor(ProcessInstance instance, ProcessNode processNode) {
        this.instance = instance;
        this.processNode = processNode;
    }

    @Override
    protected void execute() {
        Long ruleId = processNode.getBusinessRuleId();
        // Each run draws a fresh task id, so a node run again counts as a new task for the rule
        // service.
        String taskUUID = UUID.randomUUID().toString();
        String taskName = processNode.getNodeName();
        // ruleConfig saves a new pa_executionlog before the rule type is looked up, so a node
        // whose rule is not found still leaves one behind.
        ConfigDTOManager manager = ruleConfig();
        // The three rule entities are checked in this order. An id present in more than one of
        // them runs as the first match: compute, then allocation, then derivation.
        if (QueryServiceHelper.exists("pa_computerule", ruleId)) {
            ComputeRule rule = (ComputeRule) new ComputeRule().createModel(ruleId);
            manager.addConfig(ConfigDTOEnum.COMPUTE, new ComputeRuleConfigDTO(rule));
            new ComputeAlgoXService().execute(manager, taskUUID, taskName);
        } else if (QueryServiceHelper.exists("pa_allocationrule", ruleId)) {
            AllocationRule rule = (AllocationRule) new AllocationRule().createModel(ruleId);
            manager.addConfig(ConfigDTOEnum.ALLOCATION, new AllocationRuleConfigDTO(rule));
            new AllocationAlgoXService().execute(manager, taskUUID, taskName);
        } else if (QueryServiceHelper.exists("pa_derivationrule", ruleId)) {
            DerivationRule rule = (DerivationRule) new DerivationRule().createModel(ruleId);
            manager.addConfig(ConfigDTOEnum.DERIVATION, new DerivationRuleConfigDTO(rule));
            new DerivationAlgoXService().execute(manager, taskUUID, taskName);
        } else {
            // run catches this and stores it on the node log as "节点执行失败：" followed by this
            // message.
            throw new KDBizException(ResManager.loadKDString("节点的规则不存在。", "RuleTaskExecutor_0", "fi-pa-business"));
        }
    }
}
