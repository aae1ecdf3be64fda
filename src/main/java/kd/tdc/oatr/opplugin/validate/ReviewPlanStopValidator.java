/*
 * Refuses the stop operation for each selected plan whose planstatus is not the in-progress code
 * of PlanStatusEnum, adding one localized error per refused plan.
 */
package kd.tdc.oatr.opplugin.validate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.common.constants.enums.PlanStatusEnum;

/** 评估计划停止校验：状态为进行中 */
public class ReviewPlanStopValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            if (!HRStringUtils.equals(dataEntity.getDataEntity().getString("planstatus"), PlanStatusEnum.GOING.getCode())) {
                // The error is attached to that plan's entity, so in a batch only that row is
                // refused.
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("仅可停止状态为“进行中”的评估计划。", "ReviewPlanStopValidator_0", "tdc-oatr-opplugin"));
            }
        }
    }
}
