/*
 * Status codes of review objects as digit strings. Code "0" (UN_IN) is excluded from joined-object
 * queries and person snapshots.
 */
package kd.tdc.oatr.common.constants.enums;

/** 盘点对象状态 */
public enum ObjectStatusEnum {
    UN_IN("0"),
    WAIT_START("1"),
    GOING_UNCHECK("2"),
    GOING_CHECK("3"),
    END("4"),
    STOP_REVIEW("5"),
    ACTIVITY_STOP("6");

    private final String code;

    ObjectStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
