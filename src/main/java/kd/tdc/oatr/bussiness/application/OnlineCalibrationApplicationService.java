/*
 * Maintains online calibration rows, one per review object in a calibration session, and moves
 * calibration results between those rows, the review objects and the sessions.
 * syncOnlineCalibrationData deletes the rows of objects that left the session, then creates or
 * re-points rows for the current objects. beginCalibrate seeds each result from the
 * pre-calibration grid and marks the sessions as going. finishCalibrate copies the results into
 * each review object's map entries and marks the sessions ended. Recommended talents are pushed
 * into talent pools, and failures are collected per entry instead of thrown.
 */
package kd.tdc.oatr.bussiness.application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;
import kd.tdc.tdcs.bussiness.talentpool.TalentPoolServiceHelper;

/** 在线校准应用服务 */
public class OnlineCalibrationApplicationService {

    private static final Log LOG = LogFactory.getLog(OnlineCalibrationApplicationService.class);
    /**
     * The helpers are static, so every instance and call shares them, and each helper is bound to
     * one entity.
     */
    private static final HRBaseServiceHelper CALIBRATION_HELPER = new HRBaseServiceHelper("oatr_onlinecalibration");
    private static final HRBaseServiceHelper OBJECT_HELPER = new HRBaseServiceHelper("oatr_reviewobject");
    private static final HRBaseServiceHelper SESSION_HELPER = new HRBaseServiceHelper("oatr_calibratesession");

    /** 校准会的在线校准数据与参评对象保持一致 */
    public void syncOnlineCalibrationData(long activityId, long sessionId, List<Long> reviewObjIds, String talentMapId) {
        // All existing rows of the session are read once, and the same array drives both the
        // deletion and the lookup map below.
        DynamicObject[] rows = CALIBRATION_HELPER.query("id,reviewobject,talentmap", new QFilter[]{new QFilter("calibratesession", "=", sessionId)});
        // Rows whose review object is not in reviewObjIds are removed, so an empty reviewObjIds
        // removes every row of the session.
        List<Long> goneIds = Arrays.stream(rows).filter(row -> !reviewObjIds.contains(row.getLong("reviewobject")))
                .map(row -> row.getLong("id")).collect(Collectors.toList());
        // A delete is issued only when some row has gone.
        if (!goneIds.isEmpty()) {
            CALIBRATION_HELPER.deleteByFilter(new QFilter[]{new QFilter("id", "in", goneIds)});
        }
        // The map is keyed by review object, and if two rows share an object the first is kept.
        // Deleted rows stay in the map, but their objects are not in reviewObjIds, so the loop
        // never looks them up.
        Map<Long, DynamicObject> rowOfObj = Arrays.stream(rows).collect(Collectors.toMap(row -> row.getLong("reviewobject"), Function.identity(), (a, b) -> a));
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject obj : OBJECT_HELPER.loadDynamicObjectArray(reviewObjIds.toArray())) {
            DynamicObject row = rowOfObj.get(obj.getLong("id"));
            // A row that already points at the requested talent map is left untouched, so
            // rerunning with the same inputs saves nothing new.
            if (row != null && Objects.equals(talentMapId, row.getString("talentmap"))) {
                continue;
            }
            // An object without a row gets a new one filled from the review object. An existing
            // row keeps these fields and only has its talent map and pre-calibration grid
            // refreshed.
            if (row == null) {
                row = CALIBRATION_HELPER.generateEmptyDynamicObject();
                row.set("reviewactivity", activityId);
                row.set("reviewobject", obj.getLong("id"));
                row.set("calibratesession", sessionId);
                row.set("person", obj.getLong("person"));
                row.set("employee", obj.getLong("employee"));
            }
            // talentMapId must parse as a long, so a null or non-numeric value throws
            // NumberFormatException here.
            row.set("talentmap", Long.valueOf(talentMapId));
            // Takes the grid of the first pre-calibration entry for this talent map, or an empty
            // string if there is none. For example, entries (M1,'3') and (M2,'7') with talentMapId
            // M2 give '7'.
            row.set("calibratebefore", obj.getDynamicObjectCollection("entryentity_mapbefore").stream()
                    .filter(before -> talentMapId.equals(before.getString("talentmap"))).map(before -> before.getString("grid")).findFirst().orElse(""));
            changed.add(row);
        }
        // All new and re-pointed rows are saved in one call, and an empty array is passed when
        // nothing changed.
        CALIBRATION_HELPER.save(changed.toArray(new DynamicObject[0]));
    }

    /** 校准开始：校准结果取校准前位置，校准会进行中 */
    public void beginCalibrate(List<DynamicObject> calibrateObjs) {
        // The pre-calibration grid becomes the starting result, so a row nobody moves ends with
        // its original position.
        calibrateObjs.forEach(row -> row.set("calibrateresult", row.get("calibratebefore")));
        CALIBRATION_HELPER.save(calibrateObjs.toArray(new DynamicObject[0]));
        // The session status is updated after the rows are saved, for the distinct sessions the
        // given rows belong to.
        updateSessionStatus(calibrateObjs, CalibrateSessionStatusEnum.GOING);
    }

    /** 校准结束：校准结果写入盘点对象的宫格结果，校准会结束 */
    public void finishCalibrate(List<DynamicObject> calibrateObjs) {
        Date now = new Date();
        long userId = RequestContext.get().getCurrUserId();
        // Review object ids are deduplicated before loading, so several rows on one object share
        // one loaded instance and all their map changes land on it.
        Map<Long, DynamicObject> objects = Arrays.stream(OBJECT_HELPER.loadDynamicObjectArray(
                calibrateObjs.stream().map(row -> row.getLong("reviewobject")).distinct().toArray()))
                .collect(Collectors.toMap(obj -> obj.getLong("id"), Function.identity()));
        for (DynamicObject row : calibrateObjs) {
            // Modifier and modify time are set on every row, including rows whose review object
            // was not found.
            row.set("modifier", userId);
            row.set("modifytime", now);
            DynamicObject obj = objects.get(row.getLong("reviewobject"));
            // A row whose review object was not loaded is still saved below but changes no map
            // entry.
            if (obj == null) {
                continue;
            }
            DynamicObjectCollection maps = obj.getDynamicObjectCollection("entryentity_map");
            // Finds the object's result entry for the row's talent map, or appends a new entry for
            // that map, and the row's result grid then overwrites that entry's grid.
            DynamicObject map = maps.stream().filter(m -> Objects.equals(row.getString("talentmap"), m.getString("talentmap"))).findFirst()
                    .orElseGet(() -> {
                        DynamicObject added = maps.addNew();
                        added.set("talentmap", row.get("talentmap"));
                        return added;
                    });
            map.set("grid", row.get("calibrateresult"));
        }
        // The rows are saved first, then the review objects, then the session status, each in a
        // separate call.
        CALIBRATION_HELPER.save(calibrateObjs.toArray(new DynamicObject[0]));
        OBJECT_HELPER.save(objects.values().toArray(new DynamicObject[0]));
        updateSessionStatus(calibrateObjs, CalibrateSessionStatusEnum.END);
    }

    private void updateSessionStatus(List<DynamicObject> calibrateObjs, CalibrateSessionStatusEnum status) {
        // Sessions are loaded by the distinct session ids of the rows, and all of them get the
        // same status code.
        DynamicObject[] sessions = SESSION_HELPER.loadDynamicObjectArray(calibrateObjs.stream().map(row -> row.getLong("calibratesession")).distinct().toArray());
        Arrays.stream(sessions).forEach(session -> session.set("calibratestatus", status.getCode()));
        SESSION_HELPER.save(sessions);
    }

    /**
     * Delegates to a new ReviewActivityApplicationService instance, which recounts the per-group
     * figures of the activity.
     */
    public void recordCollaborationBusinessData(long activityId) {
        new ReviewActivityApplicationService().recordCollaborationBusinessData(activityId);
    }

    /** 推荐人才入池：data 为失败列表，异常时为 errorMsg */
    public Map<String, Object> syncOnlineCalibrationRecommendTalent(List<Long> ids) {
        // The result holds either 'data' with the failure list or 'errorMsg', never both. A
        // runtime exception midway discards the failures gathered so far.
        Map<String, Object> result = new HashMap<>(2);
        try {
            List<Map<String, Object>> failures = new ArrayList<>();
            // Each row's employee is offered to every talent pool listed in its recommendation
            // entries.
            for (DynamicObject row : CALIBRATION_HELPER.loadDynamicObjectArray(ids.toArray())) {
                long employeeId = row.getLong("employee");
                for (DynamicObject pool : row.getDynamicObjectCollection("entryentity_rectalentpool")) {
                    long poolId = pool.getLong("talentpool");
                    String errorMsg = TalentPoolServiceHelper.addToPool(employeeId, poolId);
                    // Only a non-null message from addToPool is recorded as a failure, together
                    // with the employee and the pool id.
                    if (errorMsg != null) {
                        Map<String, Object> failure = new HashMap<>(4);
                        failure.put("employee", employeeId);
                        failure.put("recommendintopool", poolId);
                        failure.put("errorMsg", errorMsg);
                        failures.add(failure);
                    }
                }
            }
            result.put("data", failures);
        } catch (RuntimeException e) {
            LOG.error("syncOnlineCalibrationRecommendTalent", e);
            // An exception without a message falls back to toString, so errorMsg is never null.
            result.put("errorMsg", e.getMessage() == null ? e.toString() : e.getMessage());
        }
        return result;
    }
}
