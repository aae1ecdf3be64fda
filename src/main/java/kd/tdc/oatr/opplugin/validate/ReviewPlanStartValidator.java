/*
 * Rejects starting any review plan whose status is not WAIT_START. One localized error is added
 * per offending entity, so each entity in a batch is judged on its own.
 */
package kd.tdc.oatr.opplugin.validate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.common.constants.enums.PlanStatusEnum;

/** 评估计划开始校验：状态为待启动 */
public class ReviewPlanStartValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            // Any stored "planstatus" other than code "A", such as B, C or D, gets the error.
            if (!HRStringUtils.equals(dataEntity.getDataEntity().getString("planstatus"), PlanStatusEnum.WAIT_START.getCode())) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("仅可开始状态为“待启动”的评估计划。", "ReviewPlanStartValidator_0", "tdc-oatr-opplugin"));
            }
        }
    }
}
