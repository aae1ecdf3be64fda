/*
 * Status codes of calibration sessions as single-letter strings, compared against stored status
 * text.
 */
package kd.tdc.oatr.common.constants.enums;

/** 校准会状态 */
public enum CalibrateSessionStatusEnum {
    WAIT_START("A"),
    GOING("B"),
    END("C");

    private final String code;

    CalibrateSessionStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
