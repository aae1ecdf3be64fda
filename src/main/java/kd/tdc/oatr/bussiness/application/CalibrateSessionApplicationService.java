/*
 * Keeps calibration sessions in step with their online calibration rows. One method recounts how
 * many online calibration rows point at each given session and saves that count on the session.
 * The other checks that every online calibration row of a session still refers to a talent map row
 * of the session's review activity. Both methods query the online calibration entity by its
 * session field and share no state.
 */
package kd.tdc.oatr.bussiness.application;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.bussiness.domain.calibrate.CalibrateSessionService;

/** 校准会应用服务 */
public class CalibrateSessionApplicationService {

    /** 更新校准会参与人数 */
    public void updateCalibrateSessionPersonNum(List<Long> sessionIds) {
        HRBaseServiceHelper sessionHelper = new HRBaseServiceHelper("oatr_calibratesession");
        HRBaseServiceHelper onlineHelper = new HRBaseServiceHelper("oatr_onlinecalibration");
        // Duplicate ids are dropped before loading, so each session is counted and saved once per
        // call.
        for (DynamicObject session : sessionHelper.loadDynamicObjectArray(sessionIds.stream().distinct().toArray())) {
            // The count is the number of online calibration rows whose session field equals this
            // session's id, so a session with no rows gets 0.
            session.set("calibratepersonnum", onlineHelper.query("id",
                    new QFilter[]{new QFilter("calibratesession", "=", session.getLong("id"))}).length);
            // Each session is saved inside the loop, so there is one save call per session.
            sessionHelper.save(session);
        }
    }

    /** 校准会的宫格地图是否仍存在于活动中 */
    public boolean validateWaitStartTalentMap(long sessionId) {
        DynamicObject session = new CalibrateSessionService().getCalibrateSession(sessionId);
        DynamicObject activity = session == null ? null : session.getDynamicObject("reviewactivity");
        // A missing session, or a session without a review activity, is treated as invalid and
        // returns false.
        if (activity == null) {
            return false;
        }
        Set<String> talentMapIds = activity.getDynamicObjectCollection("talentmapentry").stream()
                .map(row -> row.getString("id")).collect(Collectors.toSet());
        // allMatch is true on an empty stream, so a session with no online calibration rows
        // passes. For example, with activity maps {A,B,C}, rows on A and B give true, and any row
        // on D gives false. Both sides are compared as strings.
        return Arrays.stream(new HRBaseServiceHelper("oatr_onlinecalibration").query("talentmap",
                new QFilter[]{new QFilter("calibratesession", "=", sessionId)})).allMatch(row -> talentMapIds.contains(row.getString("talentmap")));
    }
}
