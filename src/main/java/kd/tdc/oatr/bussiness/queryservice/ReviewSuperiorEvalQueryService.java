/*
 * Saves, loads and queries superior evaluation questionnaires. The main query keeps the newest
 * questionnaire for each pair of review object and evaluator.
 */
package kd.tdc.oatr.bussiness.queryservice;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** 上级评价问卷查询服务 */
public class ReviewSuperiorEvalQueryService {

    private static final HRBaseServiceHelper SUPERIOREVAL_HELPER = new HRBaseServiceHelper("oatr_superioreval");

    public void save(DynamicObject[] questions) {
        SUPERIOREVAL_HELPER.save(questions);
    }

    public DynamicObject getQuestionById(long id) {
        return SUPERIOREVAL_HELPER.loadDynamicObject(id);
    }

    /** 盘点对象id -> 每个评价人最新的上级问卷 */
    public Map<Long, Set<DynamicObject>> getReviewObjectLastQuestion(List<Long> reviewObjIds) {
        DynamicObject[] questions = SUPERIOREVAL_HELPER.query("id,reviewobject,evaluator,evalstatus",
                new QFilter[]{new QFilter("reviewobject", "in", reviewObjIds)}, "id desc");
        Map<Long, Set<DynamicObject>> lastQuestions = new HashMap<>();
        // Keys are "objectId/evaluatorId" strings, one per pair already taken.
        Set<String> seen = new HashSet<>();
        for (DynamicObject question : questions) {
            long objId = question.getLong("reviewobject");
            // Rows arrive by id descending, so the first row of a pair is the newest and later
            // ones are ignored; e.g. object 5 with evaluator 9 on ids 30 and 22 keeps 30. The
            // LinkedHashSet keeps newest-first order within each object.
            if (seen.add(objId + "/" + question.getLong("evaluator"))) {
                lastQuestions.computeIfAbsent(objId, key -> new LinkedHashSet<>()).add(question);
            }
        }
        return lastQuestions;
    }
}
