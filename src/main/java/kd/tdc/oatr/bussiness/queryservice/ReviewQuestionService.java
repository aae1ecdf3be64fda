/*
 * Terminates pending employee and superior questionnaires and sends invitation messages for newly
 * created ones. Every termination path ends in terminate, which moves questionnaires from status
 * "A" to "C", stores a reason, saves them and recalls their messages. The variants differ only in
 * entity, filter and reason source. Sending reads the new questionnaire ids from an OperateOption
 * variable, messages each questionnaire's user and stores the returned message id so a later
 * termination can recall it.
 */
package kd.tdc.oatr.bussiness.queryservice;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import com.fasterxml.jackson.core.type.TypeReference;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.common.utils.JsonUtils;

/** 盘点问卷服务 */
public class ReviewQuestionService {

    private static final HRBaseServiceHelper EMP_EVAL_HELPER = new HRBaseServiceHelper("oatr_employeeeval");
    private static final HRBaseServiceHelper SUPERIOR_EVAL_HELPER = new HRBaseServiceHelper("oatr_superioreval");

    /** 终止盘点对象所有待提交问卷 */
    public void terminateQuestion(List<Long> reviewObjIds, String reason) {
        // The caller's reason is stored on both questionnaire entities.
        terminateAll(reviewObjIds, reason);
    }

    public void terminateEmpQuestion(List<Long> reviewObjIds, String reason) {
        // Only self-evaluation questionnaires of the given objects change; superior ones are left
        // as they are.
        terminate(EMP_EVAL_HELPER, new QFilter("reviewobject", "in", reviewObjIds), reason);
    }

    public void terminateSuperiorQuestion(List<Long> reviewObjIds, String reason) {
        terminate(SUPERIOR_EVAL_HELPER, new QFilter("reviewobject", "in", reviewObjIds), reason);
    }

    public void terminateQuestionByTerminal(List<Long> reviewObjIds) {
        // The reason is a localized resource string rather than caller text, and the same holds
        // for the delete and evaluator-change variants.
        terminateAll(reviewObjIds, ResManager.getLocaleString("基于终止盘点执行问卷终止", "ReviewQuestionService_0",
                "tdc-oatr-business"));
    }

    public void terminateQuestionByDelete(List<Long> reviewObjIds) {
        terminateAll(reviewObjIds, ResManager.getLocaleString("基于删除盘点对象执行问卷终止", "ReviewQuestionService_2",
                "tdc-oatr-business"));
    }

    /** 盘点对象id -> 被移除的上级评价人id */
    public void terminateQuestionByPerson(Map<Long, Set<Long>> reviewObjEvaluatorIds) {
        LocaleString reason = ResManager.getLocaleString("基于修改上级评价人执行问卷终止", "ReviewQuestionService_3",
                "tdc-oatr-business");
        // Runs one termination per review object, so only that object's questionnaires from the
        // listed evaluators change; its other evaluators keep theirs.
        reviewObjEvaluatorIds.forEach((objId, evaluatorIds) -> terminate(SUPERIOR_EVAL_HELPER,
                new QFilter("reviewobject", "=", objId).and(new QFilter("evaluator", "in", evaluatorIds)), reason));
    }

    /**
     * reason is an Object so both String and LocaleString reasons can be written to
     * "terminatedesc".
     */
    private void terminateAll(List<Long> reviewObjIds, Object reason) {
        // Self-evaluation runs first, then superior; each call queries, saves and recalls on its
        // own.
        terminate(EMP_EVAL_HELPER, new QFilter("reviewobject", "in", reviewObjIds), reason);
        terminate(SUPERIOR_EVAL_HELPER, new QFilter("reviewobject", "in", reviewObjIds), reason);
    }

    /** 待提交问卷置为已终止，并撤回其消息 */
    private void terminate(HRBaseServiceHelper helper, QFilter filter, Object reason) {
        // Only rows in status "A" are loaded, so questionnaires in any other status are neither
        // changed nor recalled.
        DynamicObject[] questions = helper.query("evalstatus,terminatedesc,messageid",
                new QFilter[]{filter, new QFilter("evalstatus", "=", "A")});
        // Returning early avoids an empty save and recall.
        if (questions.length == 0) {
            return;
        }
        for (DynamicObject question : questions) {
            question.set("evalstatus", "C");
            question.set("terminatedesc", reason);
        }
        // Saving before recalling stores the status change even if the recall call then fails.
        helper.save(questions);
        // The recall reads "messageid", which is among the queried fields.
        new ReviewEmpEvalQueryService().retractMessage(questions);
    }

    public void sendEmpQuestionMessage(DynamicObject[] reviewObjects, OperateOption option) {
        // Passes the employee entity, the "empQuestionIds" option key and a content builder that
        // reads the activity name through the questionnaire's reviewactivity reference.
        sendQuestionMessage(EMP_EVAL_HELPER, "oatr_employeeeval", "empQuestionIds", reviewObjects, option,
                ResManager.loadKDString("员工问卷填写邀请", "ReviewQuestionService_5", "tdc-oatr-business"),
                question -> ResManager.loadKDString("请填写盘点活动“{0}”的员工问卷。", "ReviewQuestionService_6",
                        "tdc-oatr-business", question.getString("reviewactivity.name")));
    }

    public void sendSuperiorQuestionMessage(DynamicObject[] reviewObjects, Map<Long, Set<Long>> superiorMap,
            long activityId, OperateOption option) {
        DynamicObject activity = new ReviewActivityQueryService().getReviewActivity(activityId);
        // A missing activity gives an empty name in the message text instead of an exception.
        String activityName = activity == null ? "" : activity.getString("name");
        sendQuestionMessage(SUPERIOR_EVAL_HELPER, "oatr_superioreval", "superiorQuestionIds", reviewObjects, option,
                ResManager.loadKDString("上级评价问卷填写邀请", "ReviewQuestionService_7", "tdc-oatr-business"),
                question -> ResManager.loadKDString("请填写盘点活动“{0}”中“{1}”的上级评价问卷。", "ReviewQuestionService_8",
                        "tdc-oatr-business", activityName, question.getString("reviewobject.name")));
    }

    /** 向 option 中记录的新问卷的填写人发送消息，消息id记入问卷 messageid */
    private void sendQuestionMessage(HRBaseServiceHelper helper, String entity, String idsKey, DynamicObject[] reviewObjects,
            OperateOption option, String title, Function<DynamicObject, String> content) {
        // The ids are a JSON list in the option variable; a missing or blank value parses to null.
        List<Long> questionIds = JsonUtils.toObject(option.getVariableValue(idsKey, null), new TypeReference<List<Long>>() {
        });
        // No recorded ids means there is nothing to send.
        if (questionIds == null || questionIds.isEmpty()) {
            return;
        }
        List<Long> objIds = Arrays.stream(reviewObjects).map(obj -> obj.getLong("id")).collect(Collectors.toList());
        // Both filters must match, so only recorded questionnaires of the passed review objects
        // are messaged; e.g. recorded ids [1, 2, 3] where only 1 and 3 point to those objects send
        // two messages.
        DynamicObject[] questions = helper.query("id,user,reviewobject,reviewactivity,messageid", new QFilter[]{
                new QFilter("id", "in", questionIds), new QFilter("reviewobject", "in", objIds)});
        for (DynamicObject question : questions) {
            // Questionnaires without a user are skipped and keep their current messageid.
            if (question.getLong("user") == 0L) {
                continue;
            }
            MessageInfo message = new MessageInfo();
            message.setType("message");
            message.setTitle(title);
            message.setContent(content.apply(question));
            message.setUserIds(Collections.singletonList(question.getLong("user")));
            message.setEntityNumber(entity);
            message.setBizDataId(question.getLong("id"));
            // The id returned by the message center is stored so retractMessage can recall it
            // later.
            question.set("messageid", MessageCenterServiceHelper.sendMessage(message));
        }
        // Every queried questionnaire is saved in one call, including skipped ones.
        helper.save(questions);
    }
}
