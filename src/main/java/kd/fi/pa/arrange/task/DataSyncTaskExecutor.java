/*
 * Runs a data fetch node: its generate rule brings the source bills' data into the node's model
 * for its period and organisations.
 */
package kd.fi.pa.arrange.task;

import java.util.UUID;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.arrange.model.ProcessInstance;
import kd.fi.pa.arrange.model.ProcessNode;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.GenerateRuleConfigDTO;
import kd.fi.pa.enginealgox.service.GenerateAlgoXService;

public class DataSyncTaskExecutor extends AbstractTaskExecutor {

    public DataSyncTaskExecutor(ProcessInstance instance, ProcessNode processNode) {
        this.instance = instance;
        this.processNode = processNode;
    }

    @Override
    protected void execute() {
        GenerateRuleConfigDTO rule = new GenerateRuleConfigDTO(
                BusinessDataServiceHelper.loadSingle(processNode.getBusinessRuleId(), "pa_generaterule"));
        new GenerateAlgoXService().execute(ruleConfig().addConfig(ConfigDTOEnum.GENERATE, rule),
                UUID.randomUUID().toString(), processNode.getNodeName());
    }
}
