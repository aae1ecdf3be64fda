/*
 * Loads review activities and classifies their status. An activity counts as ongoing when its
 * status code is WAIT_START or GOING. The end check is the negation of that for an activity loaded
 * by id.
 */
package kd.tdc.oatr.bussiness.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;

/** 盘点活动查询服务 */
public class ReviewActivityQueryService {

    private static final HRBaseServiceHelper ACTIVITY_HELPER = new HRBaseServiceHelper("oatr_reviewactivity");

    public DynamicObject getReviewActivity(long id) {
        return ACTIVITY_HELPER.loadDynamicObject(id);
    }

    /** 活动是否为待启动或进行中 */
    public boolean getReviewActivityIng(DynamicObject activity) {
        // A null activity counts as not ongoing.
        if (activity == null) {
            return false;
        }
        String status = activity.getString("activitystatus");
        return ActivityStatusEnum.WAIT_START.getCode().equals(status) || ActivityStatusEnum.GOING.getCode().equals(status);
    }

    /** 活动是否已不在待启动或进行中 */
    public boolean getReviewActivityEnd(long id) {
        // A missing activity is not ongoing, so an unknown id reports ended, as do the END and
        // STOP codes.
        return !getReviewActivityIng(getReviewActivity(id));
    }
}
