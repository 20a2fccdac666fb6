/*
 * Models one node of a task flow graph. It holds the node's identity, the model, organisations and
 * period it works on, the rule or share factor IDs for its node type, execution flags and state,
 * and links to its predecessor and successor nodes. Graph walks run forward through nextNodes
 * recursively, either collecting every reachable node by id or finding one node by id. The node
 * also builds a new node log record that marks it as executing, and lazily creates and caches the
 * executor that matches its node type through ExecutorFactory.
 */
package kd.fi.pa.arrange.model;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.arrange.enums.NodeStateEnum;
import kd.fi.pa.arrange.task.AbstractTaskExecutor;
import kd.fi.pa.arrange.task.ExecutorFactory;
import kd.fi.pa.enums.TaskNodeTypeEnum;

/**
 * 任务流程节点
 */
public class ProcessNode {

    /**
     * Id of the node log record that tracks this node's run; it is set after construction, for
     * example by ExecutorFactory.createExecutor.
     */
    private Long nodeLogId;

    /**
     * 执行实例ID
     */
    private Long instanceId;

    /**
     * 流程节点ID
     */
    private String nodeId;

    /**
     * 节点名称
     */
    private String nodeName;

    /**
     * 分析模型ID
     */
    private Long analysisModelId;

    /**
     * 组织IDs
     */
    private Set<Long> orgIds;

    /**
     * 会计期间ID
     */
    private Long periodId;

    /**
     * 节点类型枚举
     */
    private TaskNodeTypeEnum nodeTypeEnum;

    /**
     * 前一个节点
     */
    private Set<ProcessNode> previousNodes;

    /**
     * 后一个节点
     */
    private Set<ProcessNode> nextNodes;

    private String traceId;

    /**
     * Starts as UN_EXECUTING when the full constructor is used; the no-argument constructor leaves
     * it null.
     */
    private NodeStateEnum nodeStateEnum;

    /**
     * Cached executor, filled on the first getTaskExecutor call and reused on later calls.
     */
    private AbstractTaskExecutor executor;

    private Long businessRuleId;

    private Long ruleGroupId;

    private Set<Long> checkRuleIds;

    private Set<Long> shareFactorIds;

    /**
     * Defaults to true, while isEndInFail defaults to false.
     */
    private boolean isPendingInError = true;

    private boolean isEndInFail = false;

    private String checkResult;

    private Long requestId;

    /**
     * Defaults to a single space rather than null or empty.
     */
    private String logMessage = " ";

    private boolean endSubTask = false;

    public ProcessNode() {
    }

    /**
     * The caller's sets are stored as given, not copied, so later changes to them show up in this
     * node.
     */
    public ProcessNode(String nodeId, Set<Long> orgIds,
                       Long periodId, Long analysisModelId, TaskNodeTypeEnum nodeTypeEnum,
                       Set<ProcessNode> previousNodes, Set<ProcessNode> nextNodes) {
        this.nodeId = nodeId;
        this.orgIds = orgIds;
        this.periodId = periodId;
        this.analysisModelId = analysisModelId;
        this.nodeTypeEnum = nodeTypeEnum;
        // A null predecessor or successor set is replaced with an empty one, so graph walks on a
        // node built here never meet null links.
        this.previousNodes = previousNodes == null ? new HashSet<>(10) : previousNodes;
        this.nextNodes = nextNodes == null ? new HashSet<>(10) : nextNodes;
        this.nodeStateEnum = NodeStateEnum.UN_EXECUTING;
    }


    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public TaskNodeTypeEnum getNodeTypeEnum() {
        return nodeTypeEnum;
    }

    public void setNodeTypeEnum(TaskNodeTypeEnum nodeTypeEnum) {
        this.nodeTypeEnum = nodeTypeEnum;
    }

    public Set<ProcessNode> getPreviousNodes() {
        return previousNodes;
    }

    public void setPreviousNodes(Set<ProcessNode> previousNodes) {
        this.previousNodes = previousNodes;
    }

    public Set<ProcessNode> getNextNodes() {
        return nextNodes;
    }

    public void setNextNodes(Set<ProcessNode> nextNodes) {
        this.nextNodes = nextNodes;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public NodeStateEnum getNodeStateEnum() {
        return nodeStateEnum;
    }

    public void setNodeStateEnum(NodeStateEnum nodeStateEnum) {
        this.nodeStateEnum = nodeStateEnum;
    }

    public Long getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(Long instanceId) {
        this.instanceId = instanceId;
    }

    public Long getAnalysisModelId() {
        return analysisModelId;
    }

    public void setAnalysisModelId(Long analysisModelId) {
        this.analysisModelId = analysisModelId;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public Long getBusinessRuleId() {
        return businessRuleId;
    }

    public void setBusinessRuleId(Long businessRuleId) {
        this.businessRuleId = businessRuleId;
    }

    public Long getRuleGroupId() {
        return ruleGroupId;
    }

    public void setRuleGroupId(Long ruleGroupId) {
        this.ruleGroupId = ruleGroupId;
    }

    public Long getNodeLogId() {
        return nodeLogId;
    }

    public void setNodeLogId(Long nodeLogId) {
        this.nodeLogId = nodeLogId;
    }

    public Set<Long> getCheckRuleIds() {
        return checkRuleIds;
    }

    public void setCheckRuleIds(Set<Long> checkRuleIds) {
        this.checkRuleIds = checkRuleIds;
    }

    public Set<Long> getShareFactorIds() {
        return shareFactorIds;
    }

    public void setShareFactorIds(Set<Long> shareFactorIds) {
        this.shareFactorIds = shareFactorIds;
    }

    public String getCheckResult() {
        return checkResult;
    }

    public void setCheckResult(String checkResult) {
        this.checkResult = checkResult;
    }

    public String getLogMessage() {
        return logMessage;
    }

    public void setLogMessage(String logMessage) {
        this.logMessage = logMessage;
    }

    /**
     * Creates the set on first use, because the no-argument constructor and setPreviousNodes can
     * leave it null; the same holds for addNextNode below.
     */
    public void addPreviousNode(ProcessNode processNode) {
        if (previousNodes == null) {
            previousNodes = new HashSet<>(10);
        }
        previousNodes.add(processNode);
    }

    public void addNextNode(ProcessNode processNode) {
        if (nextNodes == null) {
            nextNodes = new HashSet<>(10);
        }
        nextNodes.add(processNode);
    }

    public boolean isPendingInError() {
        return isPendingInError;
    }

    public void setPendingInError(boolean pendingInError) {
        isPendingInError = pendingInError;
    }

    public boolean isEndInFail() {
        return isEndInFail;
    }

    public void setEndInFail(boolean endInFail) {
        isEndInFail = endInFail;
    }

    public Long getRequestId() {
        return requestId;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    public boolean isEndSubTask() {
        return endSubTask;
    }

    public void setEndSubTask(boolean endSubTask) {
        this.endSubTask = endSubTask;
    }

    /**
     * Recursively merges this node with everything reachable through nextNodes, keyed by nodeId.
     * For A with successors B and C, and B leading to D, the result is {A, B, C, D}; a node
     * reached along two paths is stored once, because later puts under the same id overwrite
     * earlier ones.
     */
    public Map<String, ProcessNode> getAllNextNodeMap() {
        Map<String, ProcessNode> nodes = new HashMap<>(8);
        nodes.put(nodeId, this);
        if (nextNodes != null) {
            for (ProcessNode node : nextNodes) {
                nodes.putAll(node.getAllNextNodeMap());
            }
        }
        return nodes;
    }

    /**
     * Depth-first search from this node along nextNodes; it returns the first match found, or null
     * when no reachable node has the id.
     */
    public ProcessNode getNodeOfNext (String nodeId) {
        if (this.nodeId.equals(nodeId)) {
            return this;
        }
        if (nextNodes == null) {
            return null;
        }
        for (ProcessNode node : nextNodes) {
            ProcessNode nodeOfNext = node.getNodeOfNext(nodeId);
            if (nodeOfNext != null) {
                return nodeOfNext;
            }
        }
        return null;
    }

    /**
     * Builds a new, unsaved pa_nodelog record stamped with the current time, EXECUTING state and
     * 0% progress. The node's type must be set, since its code is read here; the bill number is
     * "NodeLog_" followed by the node id.
     */
    public static DynamicObject getNodeLog(ProcessNode processNode) {
        DynamicObject nodeLog = BusinessDataServiceHelper.newDynamicObject("pa_nodelog");
        nodeLog.set("nodeid", processNode.getNodeId());
        nodeLog.set("billno", "NodeLog_" + processNode.getNodeId());
        nodeLog.set("instance", processNode.getInstanceId());
        nodeLog.set("starttime", new Date());
        nodeLog.set("executestate", NodeStateEnum.EXECUTING.getCode());
        nodeLog.set("nodetype", processNode.getNodeTypeEnum().getCode());
        nodeLog.set("progress", "0%");
        return nodeLog;
    }

    /**
     * Synchronized so that concurrent callers share one executor. When the factory returns null
     * for a node type it does not handle, nothing is cached, and the next call tries the factory
     * again.
     */
    public synchronized AbstractTaskExecutor getTaskExecutor (ProcessInstance instance) {
        if (executor == null) {
            executor = ExecutorFactory.createTaskExecutor(this.nodeTypeEnum, instance, this);
        }
        return executor;
    }
}
