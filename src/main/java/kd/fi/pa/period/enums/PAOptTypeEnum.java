/*
 * The period operation a PeriodCtrlExecutor runs: close or reopen.
 */
package kd.fi.pa.period.enums;

/**
 * 期间操作类型
 */
public enum PAOptTypeEnum {

    /** 关闭期间 */
    CLOSE,

    /** 打开期间 */
    OPEN
}
