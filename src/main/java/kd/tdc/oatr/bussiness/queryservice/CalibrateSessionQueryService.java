/*
 * Lists calibration sessions of the given activities in one status and groups them by the id found
 * in a caller-chosen field.
 */
package kd.tdc.oatr.bussiness.queryservice;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** 校准会查询服务 */
public class CalibrateSessionQueryService {

    /** 指定状态的校准会，按 field 引用的id分组 */
    public Map<Long, List<DynamicObject>> getCalibrateSessionByActivityIds(List<Long> activityIds, String status,
            String field) {
        DynamicObject[] sessions = new HRBaseServiceHelper("oatr_calibratesession").query(field, new QFilter[]{
                new QFilter("reviewactivity", "in", activityIds), new QFilter("calibratestatus", "=", status)});
        // The field is both the only selected property and the grouping key, so it must name a
        // property that reads as a long id; e.g. "reviewactivity" groups sessions per activity.
        return Arrays.stream(sessions).collect(Collectors.groupingBy(session -> session.getLong(field)));
    }
}
