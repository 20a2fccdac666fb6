/*
 * The life of one task-flow node: exec validates and registers it (a new node log, or the one it
 * was rebuilt with, marked executing) and runs it on a thread of its own. run does the node's work
 * and ends it complete, which starts the nodes after it, or failed with the error's message. Each
 * end is stamped on the node log.
 */
package kd.fi.pa.arrange.task;

import java.util.ArrayList;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.pa.arrange.enums.NodeStateEnum;
import kd.fi.pa.arrange.model.ProcessInstance;
import kd.fi.pa.arrange.model.ProcessNode;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;

public abstract class AbstractTaskExecutor implements Runnable {

    private static final Log logger = LogFactory.getLog(AbstractTaskExecutor.class);

    protected ProcessInstance instance;

    protected ProcessNode processNode;

    protected DynamicObject nodeLogDyn;

    /** Starts the node in the background; false when it may not run now. */
    public boolean exec() {
        if (!validate() || !registerTask()) {
            return false;
        }
        ThreadPools.executeOnce(getClass().getName(), this);
        return true;
    }

    /** Nodes of a closed instance do not run. */
    protected boolean validate() {
        return !instance.isClosed();
    }

    /** Marks the node executing and saves its log; false when it is running or done already. */
    protected boolean registerTask() {
        synchronized (processNode) {
            NodeStateEnum state = processNode.getNodeStateEnum();
            if (state == NodeStateEnum.EXECUTING || state == NodeStateEnum.COMPLETE) {
                return false;
            }
            processNode.setNodeStateEnum(NodeStateEnum.EXECUTING);
        }
        if (nodeLogDyn == null) {
            nodeLogDyn = ProcessNode.getNodeLog(processNode);
        } else {
            nodeLogDyn.set("executestate", NodeStateEnum.EXECUTING.getCode());
            nodeLogDyn.set("starttime", new Date());
        }
        SaveServiceHelper.save(nodeLogDyn);
        processNode.setNodeLogId(nodeLogDyn.getLong("id"));
        return true;
    }

    /** Does the node's work, then completes it unless the work ended it already. */
    @Override
    public void run() {
        try {
            execute();
            if (processNode.getNodeStateEnum() == NodeStateEnum.EXECUTING) {
                onComplete();
            }
        } catch (Exception e) {
            logger.error("task node error", e);
            onExceptionEnd(ResManager.loadKDString("节点执行失败：%s", "AbstractTaskExecutor_0", "fi-pa-business",
                    String.valueOf(e.getMessage())));
        }
    }

    /** The node's own work. */
    protected void execute() {
    }

    protected void onComplete() {
        end(NodeStateEnum.COMPLETE, " ");
        instance.startNext(processNode);
    }

    protected void onExceptionEnd(String message) {
        end(NodeStateEnum.FAILED, message);
    }

    /** Ends the node in the given state with its message on the node log. */
    protected void end(NodeStateEnum state, String message) {
        processNode.setNodeStateEnum(state);
        processNode.setLogMessage(message);
        if (nodeLogDyn == null) {
            return;
        }
        nodeLogDyn.set("executestate", state.getCode());
        nodeLogDyn.set("message", message);
        nodeLogDyn.set("endtime", new Date());
        if (state == NodeStateEnum.COMPLETE) {
            nodeLogDyn.set("progress", "100%");
        }
        SaveServiceHelper.update(nodeLogDyn);
    }

    /** The model and log parts of a rule run for this node's model, period and organisations. */
    protected ConfigDTOManager ruleConfig() {
        DynamicObject executionLog = BusinessDataServiceHelper.newDynamicObject("pa_executionlog");
        executionLog.set("ruledetailsum", 0);
        SaveServiceHelper.save(executionLog);
        DynamicObject model = BusinessDataServiceHelper.loadSingle(processNode.getAnalysisModelId(), "pa_analysismodel");
        return new ConfigDTOManager()
                .addConfig(ConfigDTOEnum.MODEL, new AnalysisModelConfigDTO(model))
                .addConfig(ConfigDTOEnum.LOG, new LogConfigDTO(executionLog.getLong("id"), 0L,
                        processNode.getPeriodId(), new ArrayList<>(processNode.getOrgIds())));
    }

    public ProcessNode getProcessNode() {
        return processNode;
    }

    public void setNodeLogDyn(DynamicObject nodeLogDyn) {
        this.nodeLogDyn = nodeLogDyn;
    }
}
