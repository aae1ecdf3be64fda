/*
 * Checks deletion of calibration sessions against two independent conditions. Under a
 * collaboration run (option collaboration_flag equal to "1"), the current user must be among the
 * session's organizers. The session must also be waiting to start, judged by the stored row when
 * one exists. A session can collect both errors.
 */
package kd.tdc.oatr.opplugin.validate.calibrate;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.bussiness.domain.calibrate.CalibrateSessionService;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;

/** 校准会删除校验 */
public class CalibrateDeleteValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        CalibrateSessionService calibrateSessionService = new CalibrateSessionService();
        // The option is compared as the string "1", so an absent option means no collaboration and
        // skips the organizer test.
        boolean collaboration = "1".equals(getOption().getVariableValue("collaboration_flag", null));
        long currUserId = RequestContext.get().getCurrUserId();
        for (ExtendedDataEntity extendedData : getDataEntities()) {
            DynamicObject dataEntity = extendedData.getDataEntity();
            // 协同操作时仅校准会组织者可删除
            if (collaboration && dataEntity.getDynamicObjectCollection("organizers").stream()
                    .noneMatch(organizer -> organizer.getLong("fbasedataid_id") == currUserId)) {
                addErrorMessage(extendedData, ResManager.loadKDString("只有活动管理员及校准会组织者可删除校准会。", "CalibrateDeleteValidator_0", "tdc-oatr-opplugin"));
            }
            // 以数据库中的状态为准
            DynamicObject dbSession = calibrateSessionService.getCalibrateSession(dataEntity.getLong("id"));
            // A session with no stored row falls back to the submitted entity's own status.
            DynamicObject session = dbSession == null ? dataEntity : dbSession;
            // The enum code is the receiver of equals, so a null status simply fails the test and
            // adds the error.
            if (!CalibrateSessionStatusEnum.WAIT_START.getCode().equals(session.getString("calibratestatus"))) {
                addErrorMessage(extendedData, ResManager.loadKDString("仅可删除状态为“待启动”的校准会。", "CalibrateDeleteValidator_1", "tdc-oatr-opplugin"));
            }
        }
    }
}
