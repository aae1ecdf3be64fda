/*
 * Finds the review tool linked to one activity, reading its id and its inner and outer entry
 * tables in a single queryOne call.
 */
package kd.tdc.oatr.bussiness.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** 盘点工具查询服务 */
public class ReviewToolQueryService {

    private static final HRBaseServiceHelper TOOL_HELPER = new HRBaseServiceHelper("oatr_reviewtool");

    public DynamicObject getReviewToolByActivityId(long activityId) {
        return TOOL_HELPER.queryOne("id,entryentity_inner,entryentity_outer",
                new QFilter[]{new QFilter("reviewactivity", "=", activityId)});
    }
}
