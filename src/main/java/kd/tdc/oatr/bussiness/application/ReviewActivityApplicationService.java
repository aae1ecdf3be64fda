/*
 * Services review activities and their review objects. It keeps the reference counts of templates
 * and plans in step when activities are saved, and it builds each object's per-talent-map
 * pre-calibration and result entries. It also turns the talent files in an activity's person scope
 * into review objects, joins them to groups, recounts per-group figures, sends collaborator to-do
 * messages and creates questionnaires. Most object updates go through changeActivityObjects, which
 * loads an activity's objects, applies a callback with the activity's talent map ids and saves
 * them. Values handed back to the surrounding operation, such as accumulated reference deltas and
 * new questionnaire ids, are stored as variables on the OperateOption.
 */
package kd.tdc.oatr.bussiness.application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import com.fasterxml.jackson.core.type.TypeReference;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.bussiness.domain.activitytpl.ReviewActivityTemplateService;
import kd.tdc.oatr.bussiness.domain.reviewgroup.ReviewGroupService;
import kd.tdc.oatr.bussiness.domain.reviewobjct.ReviewObjectService;
import kd.tdc.oatr.bussiness.domain.reviewplan.ReviewPlanService;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;
import kd.tdc.oatr.common.utils.JsonUtils;

import org.apache.commons.lang3.tuple.Pair;

/** 盘点活动应用服务 */
public class ReviewActivityApplicationService {

    private static final HRBaseServiceHelper ACTIVITY_HELPER = new HRBaseServiceHelper("oatr_reviewactivity");
    private static final HRBaseServiceHelper REVIEWOBJ_HELPER = new HRBaseServiceHelper("oatr_reviewobject");
    private static final HRBaseServiceHelper TALENTFILE_HELPER = new HRBaseServiceHelper("talentfile");
    private static final HRBaseServiceHelper PERSON_HELPER = new HRBaseServiceHelper("person");
    /**
     * Person scope JSON is read as a map from field name to the list of allowed values.
     */
    private static final TypeReference<Map<String, List<Object>>> SCOPE_TYPE = new TypeReference<Map<String, List<Object>>>() {
    };
    /**
     * These fixed questionnaire ids are written onto employee and superior evaluation
     * questionnaires respectively.
     */
    public static final long EMP_QUESTIONNAIRE = 1010L;
    public static final long SUPERIOR_QUESTIONNAIRE = 1020L;

    /** 保存活动时维护活动模板与盘点方案的被引用数 */
    @SuppressWarnings("unchecked")
    public void saveReviewActivity(DynamicObject activity, OperateOption option) {
        // The stored copy holds the references as they were before this save. For a new activity
        // it is null, so every set reference counts as newly added.
        DynamicObject stored = ACTIVITY_HELPER.loadDynamicObject(activity.getPkValue());
        for (String field : new String[]{"activitytemplate", "reviewplan"}) {
            DynamicObject newRef = activity.getDynamicObject(field);
            DynamicObject oldRef = stored == null ? null : stored.getDynamicObject(field);
            // A reference that did not change needs no count update.
            if (Objects.equals(newRef, oldRef)) {
                continue;
            }
            // 原引用 -1，新引用 +1
            Map<DynamicObject, Integer> numOfRef = new HashMap<>(4);
            if (oldRef != null) {
                numOfRef.put(oldRef, -1);
            }
            if (newRef != null) {
                // For example, switching plan P1 to P2 gives {P1:-1, P2:+1}, and clearing plan P1
                // gives {P1:-1}.
                numOfRef.merge(newRef, 1, Integer::sum);
            }
            if ("reviewplan".equals(field)) {
                // This call applies only the deltas of this save. The merge below happens
                // afterwards, so earlier deltas are never applied twice.
                new ReviewPlanService().updatePlanActivityNumOfRef(numOfRef);
            } else {
                new ReviewActivityTemplateService().updateTemplateActivityNumOfRef(numOfRef);
            }
            // 记录本次操作累计的增量，供回滚时恢复
            String flag = "update_num_flag" + field;
            // Deltas recorded earlier in the same operation are added for the stored total. For
            // example, an earlier {P1:-1,P2:+1} plus {P2:-1,P3:+1} stores {P1:-1,P2:0,P3:+1}. The
            // variable key includes the field name, so template and plan deltas are kept apart.
            if (option.containsVariable(flag)) {
                ((Map<DynamicObject, Integer>) SerializationUtils.deSerializeFromBase64(option.getVariableValue(flag)))
                        .forEach((ref, num) -> numOfRef.merge(ref, num, Integer::sum));
            }
            // The variable is overwritten with the running total as a base64 string.
            option.setVariableValue(flag, SerializationUtils.serializeToBase64(numOfRef));
        }
    }

    /** 同步盘点对象的校准前宫格分录 */
    public void updateReviewObjMapBeforePos(DynamicObject activity) {
        // Drops entries for talent maps no longer on the activity and adds empty-grid entries for
        // new maps, while existing entries keep their grid.
        changeActivityObjects(new DynamicObject[]{activity}, (mapIds, object) -> {
            DynamicObjectCollection rows = object.getDynamicObjectCollection("entryentity_mapbefore");
            rows.removeIf(row -> !mapIds.contains(row.getLong("talentmap")));
            addMissingMapRows(rows, mapIds, Collections.emptyMap());
        });
    }

    /** 盘点结果：每个人才地图一行，未校准的取校准前宫格 */
    public void syncReviewResult(List<Long> activityIds) {
        // Missing result entries are filled from the object's pre-calibration grid for the same
        // map, or an empty string if there is none. Existing result entries are kept, even for
        // maps removed from the activity.
        changeActivityObjects(ACTIVITY_HELPER.loadDynamicObjectArray(activityIds.toArray()), (mapIds, object) ->
                addMissingMapRows(object.getDynamicObjectCollection("entryentity_map"), mapIds,
                        mapGrids(object.getDynamicObjectCollection("entryentity_mapbefore"))));
    }

    /** 盘点结果取第一个人才地图的最终宫格 */
    public void updateReviewObjReviewResult(List<Long> activityIds) {
        changeActivityObjects(ACTIVITY_HELPER.loadDynamicObjectArray(activityIds.toArray()), (mapIds, object) -> {
            // With no talent maps the review result is left unchanged. Otherwise it becomes the
            // grid of the first map's result entry, or null when the object has no entry for that
            // map.
            if (!mapIds.isEmpty()) {
                object.set("reviewresult", mapGrids(object.getDynamicObjectCollection("entryentity_map")).get(mapIds.get(0)));
            }
        });
    }

    /** 逐个活动修改其盘点对象（传入活动的人才地图行id）并保存 */
    private static void changeActivityObjects(DynamicObject[] activities, BiConsumer<List<Long>, DynamicObject> change) {
        for (DynamicObject activity : activities) {
            // Talent map ids are the ids of the activity's talent map entry rows, kept in entry
            // order so that index 0 is the first map.
            List<Long> mapIds = activity.getDynamicObjectCollection("talentmapentry").stream()
                    .map(row -> row.getLong("id")).collect(Collectors.toList());
            // Only the two entries and the review result are loaded with the objects, and the
            // callbacks work on these fields.
            DynamicObject[] objects = REVIEWOBJ_HELPER.query("entryentity_mapbefore,entryentity_map,reviewresult",
                    new QFilter[]{new QFilter("reviewactivity", "=", activity.getPkValue())});
            Arrays.stream(objects).forEach(object -> change.accept(mapIds, object));
            // The objects are saved once per activity, after the callback has run on each of them.
            REVIEWOBJ_HELPER.save(objects);
        }
    }

    private static Map<Long, String> mapGrids(DynamicObjectCollection rows) {
        Map<Long, String> grids = new HashMap<>(rows.size());
        // A later row overwrites an earlier one for the same talent map, so with duplicates the
        // last grid wins.
        rows.forEach(row -> grids.put(row.getLong("talentmap"), row.getString("grid")));
        return grids;
    }

    private static void addMissingMapRows(DynamicObjectCollection rows, List<Long> mapIds, Map<Long, String> grids) {
        // Present entries are detected by talent map id, and each missing id gets one new row. For
        // example, rows for {M1} and mapIds [M1,M2,M3] add M2 and M3, with grids taken from the
        // lookup or an empty string.
        Set<Long> present = mapGrids(rows).keySet();
        mapIds.stream().filter(mapId -> !present.contains(mapId)).forEach(mapId -> {
            DynamicObject row = rows.addNew();
            row.set("talentmap", mapId);
            row.set("grid", grids.getOrDefault(mapId, ""));
        });
    }

    /** 活动是否配置了人员范围 */
    public boolean activityConfigPersonScope(String filterJson) {
        Map<String, List<Object>> filter = JsonUtils.toObject(filterJson, SCOPE_TYPE);
        // True only when the JSON yields a non-empty map, so a JSON null or an empty object gives
        // false.
        return filter != null && !filter.isEmpty();
    }

    public List<Long> getActivityAdminorgIds(DynamicObject activity) {
        return activity.getDynamicObjectCollection("adminorg").stream()
                .map(row -> row.getLong("fbasedataid_id")).collect(Collectors.toList());
    }

    public DynamicObject[] listActivityTalentFilesByPersonScope(String filterJson, List<Long> orgIds) {
        List<QFilter> filters = new ArrayList<>();
        // Talent files are always limited to the activity's administrative orgs.
        filters.add(new QFilter("adminorg", "in", orgIds));
        Map<String, List<Object>> filter = JsonUtils.toObject(filterJson, SCOPE_TYPE);
        if (filter != null) {
            // Each scope entry adds an 'in' filter on its field, and a null value list becomes an
            // empty list.
            filter.forEach((field, values) -> filters.add(new QFilter(field, "in", values == null ? Collections.emptyList() : values)));
        }
        // Only id, person and adminorg are read from the talent files.
        return TALENTFILE_HELPER.query("id,person,adminorg", filters.toArray(new QFilter[0]));
    }

    /** (是否配置人员范围, 范围内的人才档案) */
    public Pair<Boolean, DynamicObject[]> listActivityTalentFilesByPersonScope(long activityId) {
        DynamicObject activity = ACTIVITY_HELPER.loadDynamicObject(activityId);
        // Both parts of the pair come from the same stored filter. The talent file query runs even
        // when no scope is configured, and then only the org filter applies.
        String filterJson = activity.getString("perscopefilter_tag");
        return Pair.of(activityConfigPersonScope(filterJson),
                listActivityTalentFilesByPersonScope(filterJson, getActivityAdminorgIds(activity)));
    }

    /** 按人才档案生成未加入的盘点对象（未保存） */
    public List<DynamicObject> generatorNotJoinedReviewObject(DynamicObject[] talentFiles, long activityId) {
        DynamicObject activity = ACTIVITY_HELPER.loadDynamicObject(activityId);
        List<DynamicObject> reviewObjects = new ArrayList<>(talentFiles.length);
        for (DynamicObject talentFile : talentFiles) {
            DynamicObject reviewObject = REVIEWOBJ_HELPER.generateEmptyDynamicObject();
            // These fields are copied from the talent file onto the new object as they are.
            for (String field : new String[]{"number", "name", "person", "employee", "user", "adminorg", "position", "job"}) {
                reviewObject.set(field, talentFile.get(field));
            }
            reviewObject.set("talentfile", talentFile.getLong("id"));
            reviewObject.set("reviewactivity", activityId);
            // New objects start with no group and the not-joined status, and they are not saved
            // here.
            reviewObject.set("reviewgroup", null);
            reviewObject.set("reviewstatus", ObjectStatusEnum.UN_IN.getCode());
            DynamicObjectCollection mapBefore = reviewObject.getDynamicObjectCollection("entryentity_mapbefore");
            // One empty-grid pre-calibration entry is created per talent map of the activity, in
            // entry order.
            for (DynamicObject map : activity.getDynamicObjectCollection("talentmapentry")) {
                DynamicObject row = mapBefore.addNew();
                row.set("talentmap", map.getLong("id"));
                row.set("grid", "");
            }
            reviewObjects.add(reviewObject);
        }
        return reviewObjects;
    }

    public void reviewObjectChangeJoined(List<DynamicObject> reviewObjects, long groupId, String activityStatus,
            long activityId) {
        // Objects joined while the activity waits to start also wait to start. In any other
        // activity status they become going-unchecked.
        String status = ActivityStatusEnum.WAIT_START.getCode().equals(activityStatus)
                ? ObjectStatusEnum.WAIT_START.getCode() : ObjectStatusEnum.GOING_UNCHECK.getCode();
        for (DynamicObject reviewObject : reviewObjects) {
            reviewObject.set("reviewgroup", groupId);
            reviewObject.set("reviewstatus", status);
        }
        // The objects are saved first, because the person count and the group figures that follow
        // both read the saved joined objects.
        REVIEWOBJ_HELPER.save(reviewObjects.toArray(new DynamicObject[0]));
        updateReviewPersonNumber(activityId);
        recordCollaborationBusinessData(activityId);
    }

    public void updateReviewPersonNumber(long activityId) {
        DynamicObject activity = ACTIVITY_HELPER.loadDynamicObject(activityId);
        // The count is the number of joined review objects that ReviewObjectService returns for
        // the activity.
        activity.set("reviewpersonnum", new ReviewObjectService().listJoinedReviewObjects(activityId).length);
        ACTIVITY_HELPER.save(activity);
    }

    /** 记录协同业务数据 */
    public void recordCollaborationBusinessData(long activityId) {
        DynamicObject[] groups = new ReviewGroupService().listReviewGroupByCollId(activityId);
        // Maps each joined object id to its group id, and toMap requires the object ids to be
        // unique.
        Map<Long, Long> groupOfObj = Arrays.stream(new ReviewObjectService().listJoinedReviewObjects(activityId)).collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj.getLong("reviewgroup")));
        // Status 'A' is the value newQuestion sets on new questionnaires, and both evaluation
        // entities share this filter.
        QFilter[] waitEval = {new QFilter("reviewobject", "in", groupOfObj.keySet()), new QFilter("evalstatus", "=", "A")};
        List<DynamicObject> evals = new ArrayList<>(Arrays.asList(new HRBaseServiceHelper("oatr_employeeeval").query("reviewobject", waitEval)));
        // Employee and superior evaluations are pooled, so evalnum is their sum per group.
        evals.addAll(Arrays.asList(new HRBaseServiceHelper("oatr_superioreval").query("reviewobject", waitEval)));
        // Only sessions of this activity that have not ended count toward calibratenum.
        List<Long> sessionIds = Arrays.stream(new HRBaseServiceHelper("oatr_calibratesession").query("id", new QFilter[]{new QFilter("reviewactivity", "=", activityId),
                new QFilter("calibratestatus", "!=", CalibrateSessionStatusEnum.END.getCode())})).map(session -> session.getLong("id")).collect(Collectors.toList());
        List<DynamicObject> calibrations = Arrays.asList(new HRBaseServiceHelper("oatr_onlinecalibration").query("reviewobject", new QFilter[]{
                new QFilter("reviewobject", "in", groupOfObj.keySet()), new QFilter("calibratesession", "in", sessionIds)}));
        Map<Long, Long> evalNum = countByGroup(evals, groupOfObj);
        Map<Long, Long> calibrateNum = countByGroup(calibrations, groupOfObj);
        // objNum counts the joined objects per group. For example, groups [G1,G1,G2] give
        // {G1:2,G2:1}.
        Map<Long, Long> objNum = groupOfObj.values().stream().collect(Collectors.groupingBy(id -> id, Collectors.counting()));
        for (DynamicObject group : groups) {
            long groupId = group.getLong("id");
            // A group with nothing counted gets 0 for each figure.
            group.set("reviewobjnum", objNum.getOrDefault(groupId, 0L));
            group.set("evalnum", evalNum.getOrDefault(groupId, 0L));
            group.set("calibratenum", calibrateNum.getOrDefault(groupId, 0L));
        }
        SaveServiceHelper.save(groups);
    }

    private static Map<Long, Long> countByGroup(List<DynamicObject> rows, Map<Long, Long> groupOfObj) {
        // The queries above filter on the keys of groupOfObj, so each row finds its object's group
        // here.
        return rows.stream().collect(Collectors.groupingBy(row -> groupOfObj.get(row.getLong("reviewobject")), Collectors.counting()));
    }

    public void sendMsgNotifyCollaborator(DynamicObject[] groups) {
        // The same groups are both the source of the messages and the place where they are marked
        // as notified.
        sendMsgNotifyCollaborator(groups, groups);
    }

    /** 向 notifyFrom 中未通知的协同人发送待办，并在 groups 中标记为已通知 */
    public void sendMsgNotifyCollaborator(DynamicObject[] groups, DynamicObject[] notifyFrom) {
        for (DynamicObject from : notifyFrom) {
            long groupId = from.getLong("id");
            for (DynamicObject entry : from.getDynamicObjectCollection("entryentity")) {
                long userId = entry.getLong("collaborator");
                // Empty collaborator slots and entries whose status is not '0' are skipped. After
                // sending, the status becomes '1', so a second call on the same saved groups does
                // not send again.
                if (userId == 0L || !"0".equals(entry.getString("colstatus"))) {
                    continue;
                }
                MessageInfo message = new MessageInfo();
                message.setType("todo");
                message.setTitle(ResManager.loadKDString("盘点协同待办", "ReviewActivityApplicationService_0", "tdc-oatr-business"));
                // The group's name fills the {0} placeholder.
                message.setContent(ResManager.loadKDString("您已被设为盘点组“{0}”的协同人，请处理盘点工作。", "ReviewActivityApplicationService_1",
                        "tdc-oatr-business", from.getString("name")));
                message.setUserIds(Collections.singletonList(userId));
                message.setEntityNumber("oatr_colreviewgroup");
                message.setBizDataId(groupId);
                MessageCenterServiceHelper.sendMessage(message);
                // Marking is done on the group with the same id in groups, which may be a
                // different instance from the one read. If groups has no such id, the message is
                // sent but nothing is marked.
                Arrays.stream(groups).filter(group -> group.getLong("id") == groupId)
                        .flatMap(group -> group.getDynamicObjectCollection("entryentity").stream())
                        .filter(row -> row.getLong("collaborator") == userId).forEach(row -> row.set("colstatus", "1"));
            }
        }
    }

    /** 生成员工自评问卷 */
    public void inviteEmpFillQuestion(DynamicObject[] reviewObjects, long activityId, OperateOption option) {
        List<DynamicObject> questions = new ArrayList<>(reviewObjects.length);
        for (DynamicObject reviewObject : reviewObjects) {
            // The object's own person is the evaluator, and its user receives the questionnaire.
            questions.add(newQuestion("oatr_employeeeval", reviewObject, activityId, EMP_QUESTIONNAIRE,
                    reviewObject.getLong("person"), reviewObject.getLong("user")));
        }
        saveQuestions(questions, reviewObjects, option, "empQuestionIds");
    }

    /** 生成上级评价问卷 */
    public void inviteSuperiorFillQuestion(DynamicObject[] reviewObjects, Map<Long, Set<Long>> superiorMap,
            long activityId, OperateOption option) {
        List<DynamicObject> questions = new ArrayList<>();
        for (DynamicObject reviewObject : reviewObjects) {
            // Superiors are looked up by review object id, so an object without an entry gets no
            // superior questionnaire.
            for (Long personId : superiorMap.getOrDefault(reviewObject.getLong("id"), Collections.emptySet())) {
                // A person that cannot be loaded leaves the questionnaire without a user, because
                // 0 becomes null in newQuestion.
                DynamicObject person = PERSON_HELPER.loadDynamicObject(personId);
                questions.add(newQuestion("oatr_superioreval", reviewObject, activityId, SUPERIOR_QUESTIONNAIRE,
                        personId, person == null ? 0L : person.getLong("user")));
            }
        }
        // Every given review object goes through the status update, including objects that got no
        // questionnaire.
        saveQuestions(questions, reviewObjects, option, "superiorQuestionIds");
    }

    private static DynamicObject newQuestion(String entity, DynamicObject reviewObject, long activityId, long questionnaireId,
            long evaluatorId, long userId) {
        DynamicObject question = new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
        question.set("reviewobject", reviewObject.getLong("id"));
        question.set("reviewactivity", activityId);
        question.set("questionnaire", questionnaireId);
        question.set("evaluator", evaluatorId);
        question.set("user", userId == 0L ? null : userId);
        // 'A' is the status that recordCollaborationBusinessData counts as waiting.
        question.set("evalstatus", "A");
        return question;
    }

    /** 保存新问卷，GOING_UNCHECK 的对象改为 GOING_CHECK，新问卷id记入 option 供发送消息 */
    private static void saveQuestions(List<DynamicObject> questions, DynamicObject[] reviewObjects, OperateOption option, String idsKey) {
        // The ids recorded at the end are read from these questionnaires after this save.
        SaveServiceHelper.save(questions.toArray(new DynamicObject[0]));
        for (DynamicObject reviewObject : reviewObjects) {
            // Only going-unchecked objects move to going-checked, and objects in other statuses
            // keep theirs.
            if (ObjectStatusEnum.GOING_UNCHECK.getCode().equals(reviewObject.getString("reviewstatus"))) {
                reviewObject.set("reviewstatus", ObjectStatusEnum.GOING_CHECK.getCode());
            }
        }
        REVIEWOBJ_HELPER.save(reviewObjects);
        // The id list is written as JSON under idsKey, replacing any earlier value under that key.
        option.setVariableValue(idsKey, JsonUtils.toString(questions.stream().map(q -> q.getLong("id")).collect(Collectors.toList())));
    }
}
