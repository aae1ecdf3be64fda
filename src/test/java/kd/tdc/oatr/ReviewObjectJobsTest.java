/*
 * Runs review-object and questionnaire operations end to end against a fixture store and checks
 * the rows they leave behind. Each test calls the inherited run helper with an entity, an
 * operation key, the target ids as one comma-separated string and name=value variables, then reads
 * rows back through row, rows, status and num to check statuses, counters, messages and error
 * texts. Some tests first change a fixture row with edit to provoke a particular check. Tests read
 * and change the same rows, for example 604 is moved to group 403 in one test and expected in
 * group 402 in another, so each test relies on starting from an unchanged fixture.
 */
package kd.tdc.oatr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.tdc.oatr.bussiness.application.ReviewActivityApplicationService;

import org.junit.jupiter.api.Test;

/** Review object and questionnaire jobs. */
class ReviewObjectJobsTest extends JobTestBase {

    /**
     * Review objects keep their state in reviewstatus, while both questionnaire entities below
     * keep it in evalstatus.
     */
    private static final String OBJ = "oatr_reviewobject";
    private static final String EMP = "oatr_employeeeval";
    private static final String SUP = "oatr_superioreval";

    /**
     * Finds rows whose ids the test cannot know in advance, such as those a job creates, by
     * matching one field against a long value; an empty list means no match.
     */
    private static List<DynamicObject> rows(String entity, String field, long value) {
        return Store.query(entity, new QFilter[]{new QFilter(field, "=", value)});
    }

    /**
     * Any entity other than the review object is read through evalstatus, so this helper only
     * suits the three entities named above.
     */
    private static String status(String entity, long id) {
        return row(entity, id).getString(entity.equals(OBJ) ? "reviewstatus" : "evalstatus");
    }

    /**
     * getInt narrows the stored long, which is enough for the small counters these tests compare.
     */
    private static int num(String entity, long id, String field) {
        return row(entity, id).getInt(field);
    }

    /**
     * Builds the successData variable for the import job: each argument is split on "/", so
     * "E2001/G401" becomes {"number":"E2001","reviewgroup":{"number":"G401"}}, and the pieces are
     * joined with commas into one JSON array. An argument without "/" throws at pair[1].
     */
    private static String importData(String... numberAndGroup) {
        return "successData=[" + Arrays.stream(numberAndGroup).map(pair -> pair.split("/"))
                .map(pair -> "{\"number\":\"" + pair[0] + "\",\"reviewgroup\":{\"number\":\"" + pair[1] + "\"}}")
                .collect(Collectors.joining(",")) + "]";
    }

    @Test
    void joinIsRefusedByLicenceAndJoinsBehindIt() throws IOException {
        // The operation refuses to join; the whole-string comparison on the next line requires the
        // licence message to be the only error.
        OperationResult result = run(OBJ, "donothing_joinreviewobj", "601", "user=3001", "reviewgroup=401", "reviewactivity=301");
        assertFalse(result.isSuccess());
        assertEquals("许可校验未通过：没有可用的许可。", errors(result));
        // The object's group stays 0 after the refusal, so the operation changed nothing.
        assertEquals(0L, row(OBJ, 601).getLong("reviewgroup"));

        // Calling the service directly skips the operation's licence check, so the same join goes
        // through here.
        ReviewActivityApplicationService service = new ReviewActivityApplicationService();
        // With the code "A" the object ends in status "1"; the second call below with "B" moves it
        // to "2".
        service.reviewObjectChangeJoined(Collections.singletonList(row(OBJ, 601)), 401L, "A", 301L);
        assertEquals(401L, row(OBJ, 601).getLong("reviewgroup"));
        assertEquals("1", status(OBJ, 601));
        // The service also raises the activity's and the group's counters, both to 2 here.
        assertEquals(2, num("oatr_reviewactivity", 301, "reviewpersonnum"));
        assertEquals(2, num("oatr_reviewgroup", 401, "reviewobjnum"));
        service.reviewObjectChangeJoined(Collections.singletonList(row(OBJ, 601)), 401L, "B", 301L);
        assertEquals("2", status(OBJ, 601));
    }

    @Test
    void joinChecksGroupScopeTalentFileAndActivityBeforeLicence() throws IOException {
        // Changing the talent file's job puts object 601 outside activity 301's person scope,
        // while 602 is already in group 401, so each of the two objects fails with its own
        // message.
        edit("talentfile", 5001, file -> file.set("job", "analyst"));
        String errors = errors(run(OBJ, "donothing_joinreviewobj", "601,602", "user=3001", "reviewgroup=401", "reviewactivity=301"));
        assertTrue(errors.contains("张伟不符合该盘点活动的人员范围规则。"), errors);
        assertTrue(errors.contains("“王芳”已加入“研发组”盘点组。"), errors);
        // No licence message appears, which shows that the scope, group, talent-file and activity
        // checks are reported before any licence result.
        assertFalse(errors.contains("许可"), errors);

        // A changed data status on the talent file and activity status "C" trigger two more
        // refusals for 601.
        edit("talentfile", 5001, file -> file.set("datastatus", "2"));
        edit("oatr_reviewactivity", 301, activity -> activity.set("activitystatus", "C"));
        errors = errors(run(OBJ, "donothing_joinreviewobj", "601", "user=3001", "reviewgroup=401", "reviewactivity=301"));
        assertTrue(errors.contains("张伟的人事事务发生变化"), errors);
        assertTrue(errors.contains("才能添加盘点对象"), errors);
        assertFalse(errors.contains("许可"), errors);
        // After all these refusals the object keeps status "0".
        assertEquals("0", status(OBJ, 601));
    }

    @Test
    void importReusesOrCreatesObjectsAndMarksLeavers() throws IOException {
        // Talent file 5001 already has object 601 in activity 301, which is reused; 5007 has none
        // there, so one is created.
        OperationResult result = run(OBJ, "donothing_importsave", "-", "user=3001", "activityId=301",
                importData("E2001/G401", "E2007/G401"), "talentFiles=[5001,5007]");
        assertTrue(result.isSuccess(), result.getMessage());
        assertEquals(401L, row(OBJ, 601).getLong("reviewgroup"));
        assertEquals("1", status(OBJ, 601));
        // The filter on activity 301 matters because talent file 5007 may have objects in other
        // activities; get() fails the test if none was created.
        DynamicObject leaver = rows(OBJ, "talentfile", 5007).stream()
                .filter(obj -> obj.getLong("reviewactivity") == 301).findFirst().get();
        assertEquals(401L, leaver.getLong("reviewgroup"));
        assertEquals("1", leaver.getString("reviewstatus"));
        assertEquals(2007L, leaver.getLong("person"));
        // The created object carries exactly one error entry, of type objNotPersonScope, yet still
        // joins group 401 with status "1".
        assertEquals(Collections.singletonList("objNotPersonScope"), leaver.getDynamicObjectCollection("errormsgentry").stream()
                .map(entry -> entry.getString("errormsgtype")).collect(Collectors.toList()));
        // Adding one new object and reusing 601 brings both counters to 3.
        assertEquals(3, num("oatr_reviewactivity", 301, "reviewpersonnum"));
        assertEquals(3, num("oatr_reviewgroup", 401, "reviewobjnum"));
        // After the import, the activity's org tree tag contains "4002".
        assertTrue(row("oatr_reviewactivity", 301).getString("objorgtree_tag").contains("4002"));

        // an activity without a person scope gets new objects; a going one starts them unchecked
        assertTrue(run(OBJ, "donothing_importsave", "-", "user=3001", "activityId=302",
                importData("E2001/G403"), "talentFiles=[5001]").isSuccess());
        // In the fixture, group 403 holds no object (the move test counts 1 after one move into
        // it), so get(0) is the row the import created.
        DynamicObject created = rows(OBJ, "reviewgroup", 403).get(0);
        assertEquals(5001L, created.getLong("talentfile"));
        assertEquals("2", created.getString("reviewstatus"));
        // The new object raises activity 302's counter to 6.
        assertEquals(6, num("oatr_reviewactivity", 302, "reviewpersonnum"));
    }

    @Test
    void moveTerminatesQuestionnairesTheNewGroupDoesNotUse() throws IOException {
        // Moves 604 from group 402 to 403 in activity 302.
        assertTrue(run(OBJ, "donothing_changegroup", "604", "user=3001", "after_reviewgroup=403", "reviewactivity=302").isSuccess());
        assertEquals(403L, row(OBJ, 604).getLong("reviewgroup"));
        // Superior questionnaire 711 is terminated ("C") while employee questionnaire 701 keeps
        // "A", matching what the new group uses.
        assertEquals("C", status(SUP, 711));
        assertEquals("A", status(EMP, 701));
        assertEquals(1, num("oatr_reviewgroup", 403, "reviewobjnum"));
    }

    @Test
    void moveRefusesSameOrMissingGroupAndNonCollaborator() throws IOException {
        // Moving 604 into 402, the group it is already in, is refused.
        assertTrue(errors(run(OBJ, "donothing_changegroup", "604", "user=3001", "after_reviewgroup=402", "reviewactivity=302"))
                .contains("已加入“管理一组”盘点组"));
        // Group 999 does not exist in the fixture, so the move fails with the missing-group
        // message.
        assertTrue(errors(run(OBJ, "donothing_changegroup", "604", "user=3001", "after_reviewgroup=999", "reviewactivity=302"))
                .contains("盘点组已不存在"));
        // User 3002 running with collaboration_flag=1 is refused with the changed-permission
        // message.
        assertTrue(errors(run(OBJ, "donothing_changegroup", "604", "user=3002", "after_reviewgroup=403", "reviewactivity=302",
                "collaboration_flag=1")).contains("你的权限已发生变更"));
        // None of the three attempts changed 604's group.
        assertEquals(402L, row(OBJ, 604).getLong("reviewgroup"));
    }

    @Test
    void changeEvaluatorsTerminatesRemovedEvaluatorsQuestionnaires() throws IOException {
        // op_pop_data maps an object id to the chosen evaluator person ids; 605 is targeted but
        // has no entry in the map.
        assertTrue(run(OBJ, "donothing_changeevaluator", "604,605", "user=3001", "reviewactivity=302",
                "op_pop_data={\"604\":[2002,2003]}").isSuccess());
        // The comparison is ordered, so the evaluators must be stored in the order they were
        // given.
        assertEquals(Arrays.asList(2002L, 2003L), row(OBJ, 604).getDynamicObjectCollection("supereval").stream()
                .map(person -> person.getLong("fbasedataid_id")).collect(Collectors.toList()));
        // Questionnaire 711 ends with "C" while 712 keeps "B".
        assertEquals("C", status(SUP, 711));
        assertEquals("B", status(SUP, 712));
        // 605 has no entry: its evaluator's questionnaire ends and the evaluator leaves it
        assertEquals("C", status(SUP, 713));
        assertTrue(row(OBJ, 605).getDynamicObjectCollection("supereval").isEmpty());
    }

    @Test
    void deleteRemovesObjectQuestionnairesAndOpenCalibrationRows() throws IOException {
        // Deleting 605 removes the row outright, unlike 602 in the next test.
        assertTrue(run(OBJ, "delete", "605", "user=3001").isSuccess());
        assertNull(row(OBJ, 605));
        // 605's superior questionnaire 713 ends, while employee questionnaire 702 keeps "B".
        assertEquals("C", status(SUP, 713));
        assertEquals("B", status(EMP, 702));
        // The open calibration row 901 is removed, session 802's count drops to 1 and activity
        // 302's count to 4.
        assertNull(row("oatr_onlinecalibration", 901));
        assertEquals(1, num("oatr_calibratesession", 802, "calibratepersonnum"));
        assertEquals(4, num("oatr_reviewactivity", 302, "reviewpersonnum"));
    }

    @Test
    void deleteDetachesWhenActivityHasPersonScopeAndNeedsOpenActivity() throws IOException {
        // 602 belongs to activity 301, which has a person scope, so delete detaches the object
        // instead of removing it.
        assertTrue(run(OBJ, "delete", "602", "user=3001").isSuccess());
        DynamicObject detached = row(OBJ, 602);
        // Detaching resets the status to "0", clears the group and the entryentity_mapbefore rows,
        // and drops both counters to 0.
        assertEquals("0", detached.getString("reviewstatus"));
        assertEquals(0L, detached.getLong("reviewgroup"));
        assertTrue(detached.getDynamicObjectCollection("entryentity_mapbefore").isEmpty());
        assertEquals(0, num("oatr_reviewactivity", 301, "reviewpersonnum"));
        assertEquals(0, num("oatr_reviewgroup", 401, "reviewobjnum"));

        // With activity 302 in status "C", deleting 603 is refused and the object keeps status
        // "2".
        edit("oatr_reviewactivity", 302, activity -> activity.set("activitystatus", "C"));
        assertTrue(errors(run(OBJ, "delete", "603", "user=3001")).contains("才能删除盘点对象"));
        assertEquals("2", status(OBJ, 603));
    }

    @Test
    void stopEndsQuestionnairesAndOpenCalibrationRows() throws IOException {
        // Of the three objects only 605 succeeds; 606 and 601 fail with their own messages.
        OperationResult result = run(OBJ, "donothing_stop", "605,606,601", "user=3001");
        assertEquals(Collections.singletonList(605L), result.getSuccessPkIds());
        // The stopped object gets status "5", its superior questionnaire ends and its open
        // calibration row is removed, as with delete.
        assertEquals("5", status(OBJ, 605));
        assertEquals("C", status(SUP, 713));
        assertNull(row("oatr_onlinecalibration", 901));
        assertEquals(1, num("oatr_calibratesession", 802, "calibratepersonnum"));
        String errors = errors(result);
        assertTrue(errors.contains("“杨磊”不在盘点中"), errors);
        assertTrue(errors.contains("盘点活动状态为“进行中”，才能停评盘点对象。"), errors);
        // 606 keeps status "4" after its refusal.
        assertEquals("4", status(OBJ, 606));
    }

    @Test
    void inviteEmployeeCreatesQuestionnaireWithMessage() throws IOException {
        assertTrue(run(OBJ, "donothing_inviteemp", "603", "user=3001", "reviewactivity=302").isSuccess());
        // get(0) assumes 603 had no employee questionnaire before this invite.
        DynamicObject question = rows(EMP, "reviewobject", 603).get(0);
        assertEquals("A", question.getString("evalstatus"));
        assertEquals(2003L, question.getLong("evaluator"));
        // The new questionnaire starts in "A" with evaluator 2003 and questionnaire 1010.
        assertEquals(1010L, question.getLong("questionnaire"));
        DynamicObject message = row("message", question.getLong("messageid"));
        // The invitation message goes to user 3004 alone.
        assertEquals(Collections.singletonList(3004L), message.get("userids"));
        // The invite moves object 603 to status "3" and raises group 402's evalnum to 4.
        assertEquals("3", status(OBJ, 603));
        assertEquals(4, num("oatr_reviewgroup", 402, "evalnum"));
    }

    @Test
    void inviteEmployeeRefusesWaitingQuestionnaireAndStoppedObject() throws IOException {
        // 604 already has a waiting employee questionnaire (701, still "A"), and 607 is stopped,
        // so both are refused.
        OperationResult result = run(OBJ, "donothing_inviteemp", "604,607", "user=3001", "reviewactivity=302");
        assertTrue(errors(result).contains("请勿重复邀请"));
        assertTrue(errors(result).contains("该员工盘点已终止。"));
        // The refusals create nothing: 604 still has one questionnaire and 607 has none.
        assertEquals(1, rows(EMP, "reviewobject", 604).size());
        assertTrue(rows(EMP, "reviewobject", 607).isEmpty());
    }

    @Test
    void inviteSuperiorCreatesOneQuestionnairePerChosenSuperior() throws IOException {
        // pop_submit=1 with op_pop_data picks superiors 2001 and 2002 for 603, so two
        // questionnaires are expected.
        assertTrue(run(OBJ, "donothing_invitesuperior", "603", "user=3001", "reviewactivity=302", "pop_submit=1",
                "op_pop_data={\"603\":[2001,2002]}").isSuccess());
        List<DynamicObject> questions = rows(SUP, "reviewobject", 603);
        assertEquals(2, questions.size());
        for (DynamicObject question : questions) {
            assertEquals("A", question.getString("evalstatus"));
            DynamicObject message = row("message", question.getLong("messageid"));
            // Each message is addressed only to the user of its own questionnaire.
            assertEquals(Collections.singletonList(question.getLong("user")), message.get("userids"));
        }
        // Sorting removes any dependence on the order rows() returns.
        assertEquals(Arrays.asList(3002L, 3003L), questions.stream().map(q -> q.getLong("user")).sorted().collect(Collectors.toList()));
    }

    @Test
    void inviteSuperiorDropsSuperiorsStillFillingIn() throws IOException {
        // 604's pick of 2001 overlaps a superior still filling in 711, and 605's only pick, 2002,
        // is still filling in 713.
        OperationResult result = run(OBJ, "donothing_invitesuperior", "604,605", "user=3001", "reviewactivity=302",
                "pop_submit=1", "op_pop_data={\"604\":[2001,2002],\"605\":[2002]}");
        // Only 604 succeeds and exactly one error is reported, so for 604 the busy superior is
        // dropped without an error, while 605, left with no one, fails.
        assertEquals(Collections.singletonList(604L), result.getSuccessPkIds());
        assertEquals("上级王芳正在进行上级评价问卷填写，请勿重复邀请。", errors(result));
        // The filter keeps rows with ids above 713, relying on newly created questionnaires
        // getting ids above the fixture's 711 to 713.
        List<DynamicObject> added = rows(SUP, "reviewobject", 604).stream().filter(q -> q.getLong("id") > 713)
                .collect(Collectors.toList());
        assertEquals(1, added.size());
        assertEquals(2002L, added.get(0).getLong("evaluator"));
        // 605 still has only its fixture questionnaire.
        assertEquals(1, rows(SUP, "reviewobject", 605).size());
    }

    @Test
    void endEmployeeQuestionnaireRecallsItsMessage() throws IOException {
        // The result is ignored; the next line fails the test if the invite created nothing.
        run(OBJ, "donothing_inviteemp", "603", "user=3001", "reviewactivity=302");
        DynamicObject question = rows(EMP, "reviewobject", 603).get(0);
        // op_pop_data carries the termination reason per locale, and 702 is included to be
        // refused.
        OperationResult result = run(EMP, "donothing_terminate", question.getLong("id") + ",702", "user=3001",
                "op_pop_data={\"zh_CN\":\"不再需要\"}");
        // The single error belongs to 702, whose status "B" is not the pending state that
        // termination requires.
        assertEquals("问卷状态是“待提交”才能终止。", errors(result));
        assertEquals("C", status(EMP, question.getLong("id")));
        // The zh_CN reason is stored as terminatedesc, and the invitation message is marked
        // recalled.
        assertEquals("不再需要", row(EMP, question.getLong("id")).getString("terminatedesc"));
        assertEquals("recalled", row("message", question.getLong("messageid")).getString("status"));
        assertEquals("B", status(EMP, 702));
    }

    @Test
    void endSuperiorQuestionnaire() throws IOException {
        // 711 is still "A" and can be ended, while 712 is "B" and is refused.
        OperationResult result = run(SUP, "donothing_terminate", "711,712", "user=3001", "op_pop_data={\"zh_CN\":\"不再需要\"}");
        assertEquals(Collections.singletonList(711L), result.getSuccessPkIds());
        assertEquals("C", status(SUP, 711));
        assertEquals("不再需要", row(SUP, 711).getString("terminatedesc"));
        assertEquals("B", status(SUP, 712));
    }

    @Test
    void submitSuperiorQuestionnaire() throws IOException {
        // Submitting as user 3002: 712 is refused for its status and 713 for a required answer
        // that is missing, so only 711 goes through.
        OperationResult result = run(SUP, "submit", "711,712,713", "user=3002");
        assertEquals(Collections.singletonList(711L), result.getSuccessPkIds());
        assertEquals("B", status(SUP, 711));
        // The submitting user is recorded as the modifier.
        assertEquals(3002L, row(SUP, 711).getLong("modifier"));
        assertTrue(errors(result).contains("仅可提交状态为“待提交”的问卷。"));
        assertTrue(errors(result).contains("请按要求填写“5、适合发展路线”。"));
        // The refused 713 keeps its pending status "A".
        assertEquals("A", status(SUP, 713));
    }
}
