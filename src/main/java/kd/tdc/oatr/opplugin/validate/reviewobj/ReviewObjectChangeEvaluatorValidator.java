/*
 * Rejects change-evaluator requests for review objects that no longer exist or whose review
 * activity is not in progress. The activity is looked up once from the reviewactivity option and
 * its state applies to every selected record.
 */
package kd.tdc.oatr.opplugin.validate.reviewobj;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.bussiness.queryservice.ReviewActivityQueryService;
import kd.tdc.oatr.opplugin.activity.reviewobj.ReviewObjectOperate;

import org.apache.commons.lang3.StringUtils;

public class ReviewObjectChangeEvaluatorValidator extends HRDataBaseValidator implements ReviewObjectOperate {

    @Override
    public void validate() {
        ReviewActivityQueryService activityService = new ReviewActivityQueryService();
        String activityIdStr = getOption().getVariableValue("reviewactivity");
        // Long.parseLong throws on null or non-numeric text, so the reviewactivity variable must
        // hold a numeric id.
        long activityId = Long.parseLong(activityIdStr);
        DynamicObject reviewActivity = activityService.getReviewActivity(activityId);
        boolean reviewActivityIng = activityService.getReviewActivityIng(reviewActivity);
        // Existence is resolved in one batch for all records before the loop, not per record.
        Map<Long, Boolean> dataExistMap = this.getDataExistMap(this.getDataEntities());
        for (ExtendedDataEntity extendedData : this.getDataEntities()) {
            DynamicObject dataEntity = extendedData.getDataEntity();
            // 校验数据是否存在
            String dataNoExistMsg = validateDataDelete(dataEntity, dataExistMap);
            if (StringUtils.isNotEmpty(dataNoExistMsg)) {
                this.addErrorMessage(extendedData, dataNoExistMsg);
                // Skipping here keeps a deleted record from also getting the activity-state error.
                continue;
            }
            if (!reviewActivityIng) {
                this.addErrorMessage(extendedData, ResManager.loadKDString("盘点活动状态为“进行中”，才能修改评价人。", "ReviewObjectChangeEvaluatorValidator_0", "tdc-oatr-opplugin", new Object[0]));
            }
        }
    }

}
