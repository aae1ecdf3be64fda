/*
 * Refuses deleting a review object unless the query service accepts its parent activity, read from
 * the object's reviewactivity reference. The message names in-progress and waiting-to-start as the
 * allowed activity states.
 */
package kd.tdc.oatr.opplugin.validate.reviewobj;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.bussiness.queryservice.ReviewActivityQueryService;

/** 盘点对象删除校验：活动为待启动或进行中 */
public class ReviewObjectDeleteValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        ReviewActivityQueryService activityService = new ReviewActivityQueryService();
        for (ExtendedDataEntity extendedData : this.getDataEntities()) {
            // The service receives the referenced activity object, not the review object itself.
            if (!activityService.getReviewActivityIng(extendedData.getDataEntity().getDynamicObject("reviewactivity"))) {
                this.addErrorMessage(extendedData, ResManager.loadKDString("盘点活动状态为“进行中、待启动”，才能删除盘点对象。",
                        "ReviewObjectDeleteValidator_0", "tdc-oatr-opplugin", new Object[0]));
            }
        }
    }
}
