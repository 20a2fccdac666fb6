package kd.fi.pa.arrangement.model.tasknode;

import java.io.Serializable;

/**
 * 任务节点: one node of a stored task flow, kept serialized in its flow instance's node entry.
 * A rule node names its rule and a data fetch node its generate rule by ruleId; the two flags say
 * how a failed data check ends. Node types with settings of their own extend it.
 */
public class TaskNode implements Serializable {

    private static final long serialVersionUID = -4409046536180126618L;

    private final String nodeId;
    private final String nodeType;
    private final String nodeName;
    private Long ruleId;
    private boolean pendingInError = true;
    private boolean endInFail;

    public TaskNode(String nodeId, String nodeType, String nodeName) {
        this.nodeId = nodeId;
        this.nodeType = nodeType;
        this.nodeName = nodeName;
    }

    public String getNodeId() {
        return nodeId;
    }

    /** A TaskNodeTypeEnum code. */
    public String getNodeType() {
        return nodeType;
    }

    public String getNodeName() {
        return nodeName;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public boolean isPendingInError() {
        return pendingInError;
    }

    public boolean isEndInFail() {
        return endInFail;
    }
}
