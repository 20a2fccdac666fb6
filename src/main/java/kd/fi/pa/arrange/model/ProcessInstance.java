/*
 * A running task flow: its stored instance id and its start node, through which every node is
 * reached. A node starts once all its predecessors are complete; the end node closes the instance.
 */
package kd.fi.pa.arrange.model;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.pa.arrange.enums.NodeStateEnum;
import kd.fi.pa.arrange.task.AbstractTaskExecutor;

/**
 * 流程执行实例
 */
public class ProcessInstance {

    public static final String STATUS_CLOSED = "2";

    private final Long instanceId;
    private final ProcessNode startNode;
    private volatile boolean closed;

    public ProcessInstance(Long instanceId, ProcessNode startNode, boolean closed) {
        this.instanceId = instanceId;
        this.startNode = startNode;
        this.closed = closed;
    }

    /** The node of this id, or null. */
    public ProcessNode getNode(String nodeId) {
        return startNode.getNodeOfNext(nodeId);
    }

    public boolean isClosed() {
        return closed;
    }

    /** Runs the flow from its start: the nodes without predecessors start. */
    public void start() {
        startNode.setNodeStateEnum(NodeStateEnum.COMPLETE);
        startNext(startNode);
    }

    /** Starts each successor of a completed node whose predecessors are all complete. */
    public void startNext(ProcessNode done) {
        for (ProcessNode next : done.getNextNodes()) {
            if (next.getPreviousNodes().stream().allMatch(p -> p.getNodeStateEnum() == NodeStateEnum.COMPLETE)) {
                AbstractTaskExecutor executor = next.getTaskExecutor(this);
                if (executor != null) {
                    executor.exec();
                }
            }
        }
    }

    /** Marks the stored instance closed. */
    public void close() {
        DynamicObject instance = BusinessDataServiceHelper.loadSingle(instanceId, "pa_processinstance");
        instance.set("status", STATUS_CLOSED);
        instance.set("endtime", new Date());
        SaveServiceHelper.save(instance);
        closed = true;
    }
}
