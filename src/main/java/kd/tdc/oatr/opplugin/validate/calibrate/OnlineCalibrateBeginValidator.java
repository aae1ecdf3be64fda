/*
 * Before online calibration begins, confirms that the calibration session's waiting talent map
 * exists. Only the first data entity is checked: its session is found through calibratesession.id,
 * and a missing map adds a fatal error to that entity.
 */
package kd.tdc.oatr.opplugin.validate.calibrate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.bussiness.application.CalibrateSessionApplicationService;

public class OnlineCalibrateBeginValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        CalibrateSessionApplicationService sessionApplicationService = new CalibrateSessionApplicationService();
        ExtendedDataEntity[] entities = this.getDataEntities();
        // With no entities there is nothing to check, and returning here also keeps entities[0]
        // from going out of bounds.
        if (entities.length == 0) {
            return;
        }

        DynamicObject dataEntity = entities[0].getDataEntity();
        long sessionId = dataEntity.getLong("calibratesession.id");

        boolean isTalentMapExists = sessionApplicationService.validateWaitStartTalentMap(sessionId);
        String errorMsg = ResManager.loadKDString("宫格地图不存在，请在校准会中重新选择数据。", "OnlineCalibrateBeginValidator_0", "tdc-oatr-opplugin");
        if (!isTalentMapExists) {
            addFatalErrorMessage(entities[0], errorMsg);
        }
    }
}
