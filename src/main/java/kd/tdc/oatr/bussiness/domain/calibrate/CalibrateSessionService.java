/*
 * Loads one calibration session record by primary key through a helper bound to the
 * "oatr_calibratesession" entity.
 */
package kd.tdc.oatr.bussiness.domain.calibrate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** 校准会领域服务 */
public class CalibrateSessionService {

    private static final HRBaseServiceHelper SESSION_HELPER = new HRBaseServiceHelper("oatr_calibratesession");

    public DynamicObject getCalibrateSession(long id) {
        return SESSION_HELPER.loadDynamicObject(id);
    }
}
