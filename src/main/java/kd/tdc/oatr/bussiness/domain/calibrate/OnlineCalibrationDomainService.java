/*
 * Reads online calibration rows for a set of review objects within one activity. It uses a flat
 * original-array query that returns only the id, review object and calibration session columns.
 */
package kd.tdc.oatr.bussiness.domain.calibrate;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** 在线校准领域服务 */
public class OnlineCalibrationDomainService {

    private static final HRBaseServiceHelper ONLINECALIBRATION_HELPER = new HRBaseServiceHelper("oatr_onlinecalibration");

    /** 盘点对象的在线校准数据（平铺，含 calibratesession） */
    public DynamicObject[] getOnlineCalibrationDataByReviewObjIds(long activityId, List<Long> reviewObjIds) {
        // Both filters apply together, so rows of the listed review objects under other activities
        // are excluded.
        return ONLINECALIBRATION_HELPER.queryOriginalArray("id,reviewobject,calibratesession", new QFilter[]{
                new QFilter("reviewactivity", "=", activityId), new QFilter("reviewobject", "in", reviewObjIds)});
    }
}
