/*
 * Saves employee self-evaluation questionnaires, recalls their platform messages and finds the
 * latest questionnaire of each review object. The recall reads only "messageid", so
 * ReviewQuestionService also uses it for superior questionnaires.
 */
package kd.tdc.oatr.bussiness.queryservice;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** 员工自评问卷查询服务 */
public class ReviewEmpEvalQueryService {

    private static final HRBaseServiceHelper EMPEVAL_HELPER = new HRBaseServiceHelper("oatr_employeeeval");

    public void save(DynamicObject[] questions) {
        EMPEVAL_HELPER.save(questions);
    }

    /** 撤回问卷消息（自评与上级问卷通用） */
    public void retractMessage(DynamicObject[] questions) {
        // Zero ids mark questionnaires that were never messaged and are dropped; duplicates are
        // recalled once.
        List<Long> messageIds = Arrays.stream(questions).map(question -> question.getLong("messageid"))
                .filter(id -> id != 0L).distinct().collect(Collectors.toList());
        // Skips the message-center call when nothing is left to recall.
        if (!messageIds.isEmpty()) {
            MessageCenterServiceHelper.recallMessage(messageIds);
        }
    }

    /** 盘点对象id -> 最新的员工自评问卷 */
    public Map<Long, DynamicObject> getReviewObjectLastQuestion(List<Long> reviewObjIds) {
        DynamicObject[] questions = EMPEVAL_HELPER.query("id,reviewobject,evalstatus",
                new QFilter[]{new QFilter("reviewobject", "in", reviewObjIds)}, "id desc");
        // Rows come sorted by id descending and the merge keeps the value already stored, so each
        // object maps to its highest-id questionnaire; e.g. ids 12 and 15 for one object keep 15.
        return Arrays.stream(questions).collect(Collectors.toMap(
                question -> question.getLong("reviewobject"), question -> question, (newer, older) -> newer));
    }
}
