/*
 * Checks saves of calibration sessions. Each entity goes through up to three independent checks
 * that add ordinary, non-fatal errors. Under collaboration only an organizer may act. A stored
 * session must still be in status A or B as read from the database. The owning review activity
 * must be waiting to start or going. The operation name from the option is inserted into the
 * messages, and both services are created once per validate call.
 */
package kd.tdc.oatr.opplugin.validate.calibrate;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.bussiness.domain.activity.ReviewActivityService;
import kd.tdc.oatr.bussiness.domain.calibrate.CalibrateSessionService;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * The type Calibrate save validator.
 */
public class CalibrateSaveValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        ReviewActivityService activityService = new ReviewActivityService();
        CalibrateSessionService calibrateSessionService = new CalibrateSessionService();
        for (ExtendedDataEntity extendedData : getDataEntities()) {
            DynamicObject dataEntity = extendedData.getDataEntity();
            // These option values do not depend on the entity, so every entity sees the same
            // operation name and flag.
            String opName = getOption().getVariableValue("opName");
            String collaborationFlag = getOption().getVariableValue("collaboration_flag", null);
            // 协同操作时仅校准会组织者可操作
            if (StringUtils.isNotEmpty(collaborationFlag) && "1".equals(collaborationFlag)) {
                // 获取校准会组织者
                DynamicObjectCollection organizers = dataEntity.getDynamicObjectCollection("organizers");
                // 集合转成set，方便判断
                Set<Long> organizerIds = organizers.stream().map(obj -> obj.getLong("fbasedataid_id")).collect(Collectors.toSet());
                // 获取当前登录用户id
                long currUserId = RequestContext.get().getCurrUserId();
                // Organizer ids come from each organizers row's fbasedataid_id; a user who is not
                // among them gets an error, but the status checks below still run.
                if (!organizerIds.contains(currUserId)) {
                    addErrorMessage(extendedData, String.format(ResManager.loadKDString("只有活动管理员及校准会组织者可操作%s。", "CalibrateSaveValidator_3", "tdc-oatr-opplugin"), opName));
                }
            }

            // 判断状态
            DataEntityState dataEntityState = dataEntity.getDataEntityState();
            // Only entities loaded from the database have a stored status to compare, so new
            // sessions skip this check.
            if (dataEntityState.getFromDatabase()) {
                long id = dataEntity.getLong("id");
                // The status comes from the stored record, not from the entity being saved, so a
                // status changed in the form does not affect this check.
                DynamicObject dbCalibrateSession = calibrateSessionService.getCalibrateSession(id);
                String calibrateStatus = dbCalibrateSession.getString("calibratestatus");
                // Any status other than A or B, including null, adds the error.
                if (!CalibrateSessionStatusEnum.WAIT_START.getCode().equals(calibrateStatus) && !CalibrateSessionStatusEnum.GOING.getCode().equals(calibrateStatus)) {
                    addErrorMessage(extendedData, String.format(ResManager.loadKDString("仅可保存状态为“待启动、进行中”的校准会。", "CalibrateSaveValidator_0", "tdc-oatr-opplugin"), opName));
                }
            }

            // 所属盘点活动状态不为待启动或进行中，不能操作
            long activityId = dataEntity.getLong("reviewactivity.id");
            // The activity is loaded by id, so its stored status decides; an activity in any
            // status other than WAIT_START or GOING fails the entity.
            DynamicObject reviewActivity = activityService.getReviewActivity(activityId);
            String activityStatus = reviewActivity.getString("activitystatus");
            if (!ActivityStatusEnum.WAIT_START.getCode().equals(activityStatus) && !ActivityStatusEnum.GOING.getCode().equals(activityStatus)) {
                addErrorMessage(extendedData, String.format(ResManager.loadKDString("盘点活动状态为“待启动、进行中”，才能%s。", "CalibrateSaveValidator_1", "tdc-oatr-opplugin"), opName));
            }
        }
    }
}
