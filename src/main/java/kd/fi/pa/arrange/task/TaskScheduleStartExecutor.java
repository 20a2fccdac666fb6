/*
 * Rebuilds a task flow from what is stored for an instance id: the instance's model, period and
 * organisations, its node entry (each row a serialized TaskNode and the ids of the nodes after
 * it) and the states its node logs record. Nodes without predecessors follow a start node of the
 * instance's own; start runs the flow from there.
 */
package kd.fi.pa.arrange.task;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.arrange.enums.NodeStateEnum;
import kd.fi.pa.arrange.model.ProcessInstance;
import kd.fi.pa.arrange.model.ProcessNode;
import kd.fi.pa.arrangement.model.tasknode.ShareFactorTaskNode;
import kd.fi.pa.arrangement.model.tasknode.TaskNode;
import kd.fi.pa.enums.TaskNodeTypeEnum;

/**
 * All loading happens in the constructor, so the graph reflects the stored states at construction
 * time. getTaskExecutor and start both work on that one rebuilt instance.
 */
public class TaskScheduleStartExecutor {

    private final ProcessInstance instance;

    public TaskScheduleStartExecutor(Long instanceId) {
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(instanceId, "pa_processinstance");
        // An unknown instance id fails at once, before any node is built.
        if (stored == null) {
            throw new KDBizException(ResManager.loadKDString("流程实例不存在：%s", "TaskScheduleStartExecutor_0",
                    "fi-pa-business", instanceId));
        }
        // The LinkedHashSet keeps the organisations in row order and drops repeats. The same set
        // object is handed to every node.
        Set<Long> orgIds = new LinkedHashSet<>();
        stored.getDynamicObjectCollection("org").forEach(row -> orgIds.add(row.getLong("fbasedataid_id")));
        Long periodId = stored.getLong("period_id");
        Long modelId = stored.getLong("analysismodel_id");
        // The start node is not put in the nodes map, so no node log can set its state.
        // ProcessInstance.start marks it COMPLETE.
        ProcessNode start = new ProcessNode("start", orgIds, periodId, modelId, TaskNodeTypeEnum.START, null, null);
        // The graph is built in two passes because a row's next ids may name nodes from later
        // rows.
        Map<String, ProcessNode> nodes = new HashMap<>();
        Map<ProcessNode, String> nextIds = new HashMap<>();
        for (DynamicObject row : stored.getDynamicObjectCollection("nodeentry")) {
            TaskNode taskNode = read(row.getString("tasknode_tag"));
            ProcessNode node = new ProcessNode(taskNode.getNodeId(), orgIds, periodId, modelId,
                    TaskNodeTypeEnum.getByCode(taskNode.getNodeType()), null, null);
            // Only entry nodes get the instance id; the start node does not.
            node.setInstanceId(instanceId);
            node.setNodeName(taskNode.getNodeName());
            node.setBusinessRuleId(taskNode.getRuleId());
            node.setPendingInError(taskNode.isPendingInError());
            node.setEndInFail(taskNode.isEndInFail());
            // Only share-factor nodes carry share factor ids. Other node types leave them unset.
            if (taskNode instanceof ShareFactorTaskNode) {
                node.setShareFactorIds(((ShareFactorTaskNode) taskNode).getShareFactorIds());
            }
            nodes.put(node.getNodeId(), node);
            nextIds.put(node, row.getString("nextnodeids"));
        }
        nextIds.forEach((node, ids) -> {
            // nextnodeids is a comma-separated list, trimmed per id: "n2, n3" links this node to
            // n2 and n3. A null value links none.
            for (String id : ids == null ? new String[0] : ids.split(",")) {
                node.addNextNode(nodes.get(id.trim()));
                nodes.get(id.trim()).addPreviousNode(node);
            }
        });
        // A node with no predecessor gets the start node as its only one. Once start is COMPLETE,
        // startNext finds every predecessor complete and runs it.
        for (ProcessNode node : nodes.values()) {
            if (node.getPreviousNodes().isEmpty()) {
                start.addNextNode(node);
                node.addPreviousNode(start);
            }
        }
        // Logs come ordered by id, so a node with several logs takes the state of its highest-id
        // log. Logs of ids outside the entry are skipped, and an unknown code sets a null state.
        for (DynamicObject log : BusinessDataServiceHelper.load("pa_nodelog", "nodeid,executestate",
                new QFilter("instance", "=", instanceId).toArray(), "id")) {
            ProcessNode node = nodes.get(log.getString("nodeid"));
            if (node != null) {
                node.setNodeStateEnum(NodeStateEnum.getByCode(log.getString("executestate")));
            }
        }
        // Only status "2" counts as closed. The nodes of a closed instance fail validate, so exec
        // runs none of them.
        instance = new ProcessInstance(instanceId, start,
                ProcessInstance.STATUS_CLOSED.equals(stored.getString("status")));
    }

    /** The executor of the flow's node of this id. */
    public AbstractTaskExecutor getTaskExecutor(String nodeId) {
        // The lookup walks from the start node through its successors.
        ProcessNode node = instance.getNode(nodeId);
        if (node == null) {
            throw new KDBizException(ResManager.loadKDString("流程中没有节点：%s", "TaskScheduleStartExecutor_1",
                    "fi-pa-business", nodeId));
        }
        return node.getTaskExecutor(instance);
    }

    /** Runs the flow: the nodes without predecessors start. */
    public void start() {
        instance.start();
    }

    private static TaskNode read(String stored) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(stored)))) {
            // The filter admits only classes of the tasknode package, java.util and java.lang, and
            // rejects every other class before it is built.
            in.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
                    "kd.fi.pa.arrangement.model.tasknode.*;java.util.*;java.lang.*;!*"));
            // A bad Base64 string, a rejected class or an object that is not a TaskNode all
            // surface as a KDBizException carrying the cause's message.
            return (TaskNode) in.readObject();
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
