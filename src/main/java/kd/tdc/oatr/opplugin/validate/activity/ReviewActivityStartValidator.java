/*
 * Refuses the start operation for each selected review activity whose activitystatus is not the
 * waiting-to-start code.
 */
package kd.tdc.oatr.opplugin.validate.activity;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;

/** 盘点活动启动校验：状态为待启动 */
public class ReviewActivityStartValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            // This is the same status test as the delete validator. An activity already running,
            // for example 302 in the tests, gets this message instead of starting again.
            if (!HRStringUtils.equals(dataEntity.getDataEntity().getString("activitystatus"), ActivityStatusEnum.WAIT_START.getCode())) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("仅可启动状态为“待启动”的盘点活动。", "ReviewActivityStartValidator_0", "tdc-oatr-opplugin"));
            }
        }
    }
}
