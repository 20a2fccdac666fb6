package kd.fi.pa.arrange.enums;

/**
 * 节点状态: the state of a task-flow node, and the executestate code of its node log. A pending
 * node stopped on a failed check and waits to be run again; the flow does not go past it.
 */
public enum NodeStateEnum {
    UN_EXECUTING("0"),
    EXECUTING("1"),
    COMPLETE("2"),
    FAILED("3"),
    PENDING("4");

    private final String code;

    NodeStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** Null for a code no state has. */
    public static NodeStateEnum getByCode(String code) {
        for (NodeStateEnum state : values()) {
            if (state.code.equals(code)) {
                return state;
            }
        }
        return null;
    }
}
