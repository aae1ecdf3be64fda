/*
 * Status codes of review activities as single-letter strings; ReviewActivityQueryService treats A
 * and B as ongoing.
 */
package kd.tdc.oatr.common.constants.enums;

/** 盘点活动状态 */
public enum ActivityStatusEnum {
    WAIT_START("A"),
    GOING("B"),
    END("C"),
    STOP("D");

    private final String code;

    ActivityStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
