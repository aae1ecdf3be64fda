/*
 * Refuses stopping an activity unless ReviewActivityQueryService.getReviewActivityIng accepts it.
 * The message names waiting-to-start and in-progress as the accepted states.
 */
package kd.tdc.oatr.opplugin.validate.activity;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.bussiness.queryservice.ReviewActivityQueryService;

/** 盘点活动停止校验：状态为待启动或进行中 */
public class ReviewActivityStopValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        // One service instance serves the whole loop instead of one per row.
        ReviewActivityQueryService activityService = new ReviewActivityQueryService();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            // The activity entity itself is passed to the service.
            if (!activityService.getReviewActivityIng(dataEntity.getDataEntity())) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("仅可停止状态为“待启动、进行中”的盘点活动。", "ReviewActivityStopValidator_0", "tdc-oatr-opplugin"));
            }
        }
    }
}
