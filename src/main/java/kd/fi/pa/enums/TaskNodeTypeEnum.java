package kd.fi.pa.enums;

/**
 * 任务节点类型: the type code a task-flow node is stored with. A flow's start node has no
 * executor of its own; it only leads to the flow's first nodes.
 */
public enum TaskNodeTypeEnum {
    START("0"),
    DATA_FETCH("1"),
    DATA_CHECK("2"),
    BUSINESS_RULE("3"),
    RULE_GROUP("4"),
    SHARE_FACTOR("5"),
    END("6");

    private final String code;

    TaskNodeTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** Null for a code no type has. */
    public static TaskNodeTypeEnum getByCode(String code) {
        for (TaskNodeTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
