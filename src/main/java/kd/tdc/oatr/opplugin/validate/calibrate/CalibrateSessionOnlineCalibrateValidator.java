/*
 * Validates starting online calibration from calibration sessions. For each session, under
 * collaboration the current user must be one of its organizers. Separately, the application
 * service must confirm that the session's waiting talent map exists. Each failure adds a fatal
 * error, so one entity can receive both.
 */
package kd.tdc.oatr.opplugin.validate.calibrate;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.bussiness.application.CalibrateSessionApplicationService;

/**
 * 校准会在线校准操作校验
 */
public class CalibrateSessionOnlineCalibrateValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        super.validate();

        CalibrateSessionApplicationService sessionApplicationService = new CalibrateSessionApplicationService();
        OperateOption option = this.getOption();
        // The flag is read once, before the loop, because it applies to every entity.
        String collaborationFlag = option.getVariableValue("collaboration_flag");
        Arrays.stream(this.getDataEntities()).forEach(extendedDataEntity -> {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObjectCollection organizerColl = dataEntity.getDynamicObjectCollection("organizers");
            // Organizer ids are collected from each organizers row's fbasedataid.id even when
            // collaboration is off.
            Set<Long> organizers = organizerColl.stream().map(organizer -> organizer.getLong("fbasedataid.id")).collect(Collectors.toSet());
            // Only the flag value 1 turns on the organizer check; with any other value every user
            // passes it.
            if (HRStringUtils.equals(collaborationFlag, "1") && !organizers.contains(RequestContext.get().getCurrUserId())) {
                String errorMsg = ResManager.loadKDString("只有活动管理员及校准会组织者可进行在线校准。", "CalibrateSessionOnlineCalibrateValidator_0", "tdc-oatr-opplugin");
                addFatalErrorMessage(extendedDataEntity, errorMsg);
            }

            long sessionId = dataEntity.getLong("id");
            // This runs for every entity, including those that already failed the organizer check,
            // and uses the session's own id.
            boolean isTalentMapExists = sessionApplicationService.validateWaitStartTalentMap(sessionId);
            String errorMsg = ResManager.loadKDString("宫格地图不存在，请在校准会中重新选择数据。", "CalibrateSessionOnlineCalibrateValidator_1", "tdc-oatr-opplugin");
            if (!isTalentMapExists) {
                addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
        });
    }
}
