/*
 * Represents a task node that fetches data for share factors. The constructor fixes its type code
 * to SHARE_FACTOR. The node carries a model id, the set of share factor ids the node originally
 * had, and a flag that says whether the node may be computed straight to failure.
 */
package kd.fi.pa.arrangement.model.tasknode;

import java.util.Set;

import kd.fi.pa.enums.TaskNodeTypeEnum;

/**
 * 共享因子取数节点
 */
public class ShareFactorTaskNode extends TaskNode {

    private static final long serialVersionUID = 3090740193360895960L;

    //模型ID
    private Long anaModelId;
    //共享取数节点原来的共享因子Id列表
    private Set<Long> shareFactorIds;
    //当前节点是否可以直接计算到失败
    private boolean isEndInFail;

    /**
     * Callers supply only the id and the display name. The model id and factor ids stay null, and
     * the fail flag stays false, until their setters run.
     */
    public ShareFactorTaskNode(String nodeId, String nodeName) {
        super(nodeId, TaskNodeTypeEnum.SHARE_FACTOR.getCode(), nodeName);
    }

    public Long getAnaModelId() {
        return anaModelId;
    }

    public void setAnaModelId(Long anaModelId) {
        this.anaModelId = anaModelId;
    }

    public Set<Long> getShareFactorIds() {
        return shareFactorIds;
    }

    /**
     * Keeps the caller's set reference as given, and the getter hands back that same reference, so
     * changes on either side are shared.
     */
    public void setShareFactorIds(Set<Long> shareFactorIds) {
        this.shareFactorIds = shareFactorIds;
    }

    public boolean isEndInFail() {
        return isEndInFail;
    }

    public void setEndInFail(boolean endInFail) {
        isEndInFail = endInFail;
    }
}
