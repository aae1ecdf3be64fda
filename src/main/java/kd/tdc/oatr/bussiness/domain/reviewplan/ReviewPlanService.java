/*
 * Applies signed increments to the activity count of plan records. It passes the plan helper to
 * ReviewActivityTemplateService.addActivityNum, so plans and templates share one update rule.
 */
package kd.tdc.oatr.bussiness.domain.reviewplan;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.bussiness.domain.activitytpl.ReviewActivityTemplateService;

/** 评估计划领域服务 */
public class ReviewPlanService {

    private static final HRBaseServiceHelper PLAN_HELPER = new HRBaseServiceHelper("oatr_reviewplan");

    /** 按增量更新计划被引用数 */
    public void updatePlanActivityNumOfRef(Map<DynamicObject, Integer> numOfRef) {
        ReviewActivityTemplateService.addActivityNum(PLAN_HELPER, numOfRef);
    }
}
