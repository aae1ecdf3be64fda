/*
 * Rejects ending any review plan whose status is not GOING. One localized error is added per
 * offending entity, so each entity in a batch is judged on its own.
 */
package kd.tdc.oatr.opplugin.validate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.common.constants.enums.PlanStatusEnum;

/** 评估计划结束校验：状态为进行中 */
public class ReviewPlanEndValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            // Any stored "planstatus" other than code "B", such as A, C or D, gets the error.
            if (!HRStringUtils.equals(dataEntity.getDataEntity().getString("planstatus"), PlanStatusEnum.GOING.getCode())) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("仅可结束状态为“进行中”的评估计划。", "ReviewPlanEndValidator_0", "tdc-oatr-opplugin"));
            }
        }
    }
}
