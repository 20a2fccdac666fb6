/*
 * Maps a flow node to the task executor that runs it. createTaskExecutor picks the executor class
 * from the node type, and createExecutor rebuilds a runnable executor for an existing node log by
 * loading that log, rebuilding its flow instance and attaching the log to the executor.
 */
package kd.fi.pa.arrange.task;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.arrange.model.ProcessInstance;
import kd.fi.pa.arrange.model.ProcessNode;
import kd.fi.pa.enums.TaskNodeTypeEnum;

public class ExecutorFactory {


    private ExecutorFactory(){
    }

    private static final Log logger = LogFactory.getLog(ExecutorFactory.class);

    public static AbstractTaskExecutor createTaskExecutor (TaskNodeTypeEnum taskNodeTypeEnum, ProcessInstance instance, ProcessNode processNode) {
        AbstractTaskExecutor taskExecutor = null;
        // BUSINESS_RULE and RULE_GROUP share one executor class; any other type yields null, so
        // callers must expect null.
        switch (taskNodeTypeEnum) {
            case DATA_FETCH:
                taskExecutor = new DataSyncTaskExecutor(instance, processNode);
                break;
            case DATA_CHECK:
                taskExecutor = new DataCheckExecutor(instance, processNode);
                break;
            case BUSINESS_RULE:
            case RULE_GROUP:
                taskExecutor = new RuleTaskExecutor(instance, processNode);
                break;
            case SHARE_FACTOR:
                taskExecutor = new ShareFactorFetchExecutor(instance, processNode);
                break;
            case END:
                taskExecutor = new EndTaskExecutor(instance, processNode);
                break;
            default:
                // 没有执行器时返回null
                break;
        }
        return taskExecutor;
    }

    /**
     * Restores the executor from the cached pa_nodelog record. The record's instance id rebuilds
     * the flow through TaskScheduleStartExecutor, the record's nodeid selects the executor, and
     * then the log id and record are attached so progress updates go to this log.
     */
    public static AbstractTaskExecutor createExecutor(Long nodeLogId) {
        try {
            DynamicObject nodeLogDyn = BusinessDataServiceHelper.loadSingleFromCache(nodeLogId, "pa_nodelog");
            if (nodeLogDyn == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("流程节点不存在，请联系管理员。 节点Id : %1$s", "ExecutorFactory_0", "fi-pa-business"), nodeLogId));
            }

            long instanceId = nodeLogDyn.getLong("instance_id");
            TaskScheduleStartExecutor executor = new TaskScheduleStartExecutor(instanceId);
            AbstractTaskExecutor taskExecutor = executor.getTaskExecutor(nodeLogDyn.getString("nodeid"));
            taskExecutor.getProcessNode().setNodeLogId(nodeLogId);
            taskExecutor.setNodeLogDyn(nodeLogDyn);
            return taskExecutor;
        } catch (Exception e) {
            logger.info("[FI-PA-ExecutorFactory]: getExecutor" + Arrays.toString(e.getStackTrace()));
            throw new KDBizException(e.getMessage());
        }
    }
}
