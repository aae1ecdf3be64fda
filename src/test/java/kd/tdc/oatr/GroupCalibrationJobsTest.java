package kd.tdc.oatr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

import org.junit.jupiter.api.Test;

/** Review group, calibration session and online calibration jobs. */
class GroupCalibrationJobsTest extends JobTestBase {

    /**
     * Group 402 saved with three collaborator rows. Rows 421 and 422 already exist. The third has
     * no id, so it is new. Only 3002's row carries colstatus "1".
     */
    private static final String GROUP_402 = "[{\"id\":402,\"name\":\"管理一组\",\"reviewactivity\":302,\"entryentity\":["
            + "{\"id\":421,\"collaborator\":3002,\"colstatus\":\"1\"},{\"id\":422,\"collaborator\":3003,\"colstatus\":\"0\"},"
            + "{\"collaborator\":3005,\"colstatus\":\"0\"}]}]";

    /**
     * Builds a "toolEntryMap=" runner option. It is a Base64-serialized map from an entry key to a
     * single-element list holding the tool entry id and its use flag.
     */
    private static String toolMap(String entry, String toolKey, String useKey, long toolEntryId, boolean use) {
        Map<String, Object> tool = new HashMap<>();
        // For example, toolMap("entryentity_inner", "innertoolentity", "innertooluse", 521, false)
        // yields {entryentity_inner: [{innertoolentity: 521, innertooluse: false}]} before
        // encoding.
        tool.put(toolKey, toolEntryId);
        tool.put(useKey, use);
        Map<String, Object> map = new HashMap<>();
        map.put(entry, Collections.singletonList(tool));
        // The runner takes options as name=value strings, hence the prefix.
        return "toolEntryMap=" + SerializationUtils.serializeToBase64(map);
    }

    /** Groups of tool 502's entry row (inner rows 521, 522; outer row 523). */
    private static List<Long> toolGroups(long entryId) {
        // Only row 523 lives in the outer entry, so every other id is looked up among the inner
        // rows. The entry and group field names are then built from the chosen kind.
        String kind = entryId == 523 ? "outer" : "inner";
        // Tool 502 is reloaded from the store on each call, so the result reflects the latest run.
        // An id matching no row gives an empty list.
        return row("oatr_reviewtool", 502).getDynamicObjectCollection("entryentity_" + kind).stream()
                .filter(entry -> entry.getLong("id") == entryId)
                .flatMap(entry -> entry.getDynamicObjectCollection(kind + "_reviewgroup").stream())
                .map(group -> group.getLong("fbasedataid_id")).collect(Collectors.toList());
    }

    /**
     * Queries the message entity with no filter, so counts include every message sent so far in
     * the test.
     */
    private static List<DynamicObject> messages() {
        return Store.query("message", null);
    }

    /**
     * Online calibration rows whose calibratesession field equals the given id. sessionSaveRules
     * relies on the order they come back in.
     */
    private static List<DynamicObject> calibrations(long sessionId) {
        return Store.query("oatr_onlinecalibration", new QFilter[]{new QFilter("calibratesession", "=", sessionId)});
    }

    @Test
    void saveGroupUpdatesToolsNotifiesNewCollaboratorsAndCounts() throws IOException {
        // The use flag false for inner row 521 asks the save to take group 402 off that tool row.
        OperationResult result = run("oatr_reviewgroup", "save", rowsFile(GROUP_402), "user=3001", "activityId=302",
                toolMap("entryentity_inner", "innertoolentity", "innertooluse", 521, false));
        // On failure the joined error messages become the assertion text.
        assertTrue(result.isSuccess(), errors(result));
        // Row 521 afterwards holds only group 403, so 402 was removed from it. Row 522 in the next
        // line was not named in the option and still lists 402.
        assertEquals(Collections.singletonList(403L), toolGroups(521));
        assertEquals(Collections.singletonList(402L), toolGroups(522));
        List<DynamicObject> messages = messages();
        assertEquals(2, messages.size());
        assertTrue(messages.stream().allMatch(message -> "todo".equals(message.getString("type"))));
        // After notifying, every collaborator row is marked "1", including the new one.
        assertTrue(row("oatr_reviewgroup", 402).getDynamicObjectCollection("entryentity").stream()
                .allMatch(entry -> "1".equals(entry.getString("colstatus"))));
        // The activity's collaborator count becomes 3 after the save.
        assertEquals(3, row("oatr_reviewactivity", 302).getInt("collaboratornum"));
    }

    /**
     * Covers duplicate-free tool updates, one notification per collaborator, notifying everyone on
     * addnew, and refusal on an ended activity.
     */
    @Test
    void groupSaveRules() throws IOException {
        // tool flags: true adds the group once, to an outer tool too
        run("oatr_reviewgroup", "save", "403", "user=3001", "activityId=302",
                toolMap("entryentity_outer", "outertoolentity", "outertooluse", 523, true));
        // The identical second save must not add 403 to row 523 again.
        run("oatr_reviewgroup", "save", "403", "user=3001", "activityId=302",
                toolMap("entryentity_outer", "outertoolentity", "outertooluse", 523, true));
        // One entry after two saves shows the add is idempotent.
        assertEquals(Collections.singletonList(403L), toolGroups(523));
        // notify once: the first save marked 3003, the second sends nothing
        assertEquals(1, messages().size());
        // The flag written on the first save is what suppresses the second notification.
        assertEquals("1", row("oatr_reviewgroup", 403).getDynamicObjectCollection("entryentity").get(0).getString("colstatus"));
        // addnew: every collaborator is notified
        run("oatr_reviewgroup", "save", "402", "user=3001", "activityId=302", "formstatus=addnew");
        // addnew on group 402 notifies its two stored collaborators, whatever their flags: 1 + 2 =
        // 3 messages in total.
        assertEquals(3, messages().size());
        // an ended activity is refused
        edit("oatr_reviewactivity", 302, activity -> activity.set("activitystatus", "C"));
        // Activity 302 now has status "C", so the group save is refused.
        OperationResult refused = run("oatr_reviewgroup", "save", rowsFile(GROUP_402), "user=3001", "activityId=302");
        assertFalse(refused.isSuccess());
        // The refusal text names the accepted activity states.
        assertTrue(errors(refused).contains("进行中、待启动"));
        // Group 402 still has its two stored rows, so the refused save did not add the new
        // collaborator row.
        assertEquals(2, row("oatr_reviewgroup", 402).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void deleteGroupLeavesToolsAndReferencedGroupStays() throws IOException {
        // A batch delete in which each group is judged separately.
        OperationResult result = run("oatr_reviewgroup", "delete", "403,402", "user=3001");
        // 403 is deleted, and the next line checks that it has also left tool row 521, which now
        // lists only 402.
        assertNull(row("oatr_reviewgroup", 403));
        assertEquals(Collections.singletonList(402L), toolGroups(521));
        // 402 survives because a review object still refers to it. The error names the referring
        // entity key.
        assertNotNull(row("oatr_reviewgroup", 402));
        assertTrue(errors(result).contains("oatr_reviewobject"));
    }

    @Test
    void saveSessionSyncsCalibrationRowsAndFigures() throws IOException {
        // Session 801 is saved for review objects 604 and 605 on talent map 321. reviewObjIds is a
        // bracketed id list.
        OperationResult result = run("oatr_calibratesession", "save", "801", "user=3001", "reviewObjIds=[604,605]",
                "activityId=302", "talentmap=321");
        assertTrue(result.isSuccess(), errors(result));
        // Calibrate person count equals the two object ids passed.
        assertEquals(2, row("oatr_calibratesession", 801).getInt("calibratepersonnum"));
        List<DynamicObject> rows = calibrations(801);
        // One calibration row per object, in the order the ids were given.
        assertEquals(Arrays.asList(604L, 605L), rows.stream().map(r -> r.getLong("reviewobject")).collect(Collectors.toList()));
        // Each new row starts with calibratebefore "5" and points at talent map 321.
        assertTrue(rows.stream().allMatch(r -> "5".equals(r.getString("calibratebefore")) && r.getLong("talentmap") == 321L));
        // Row 903 is gone after the save, which drops the session's calibration rows that fall
        // outside the passed objects.
        assertNull(row("oatr_onlinecalibration", 903));
        // Group 402's calibrate count becomes 4 after the save.
        assertEquals(4, row("oatr_reviewgroup", 402).getInt("calibratenum"));
    }

    @Test
    void sessionSaveRules() throws IOException {
        // row sync on a second save: kept rows stay, dropped objects' rows go
        String session = rowsFile("[{\"name\":\"S\",\"reviewactivity\":302,\"calibratestatus\":\"A\",\"organizers\":[3003]}]");
        // User 3003 is the session's only organizer, so this collaboration save passes and creates
        // rows for 603 and 604.
        run("oatr_calibratesession", "save", session, "user=3003", "reviewObjIds=[603,604]", "activityId=302", "talentmap=321",
                "collaboration_flag=1");
        // The new session's id is found by its name "S".
        long sessionId = Store.query("oatr_calibratesession", new QFilter[]{new QFilter("name", "=", "S")}).get(0).getLong("id");
        // The second row belongs to object 604. Its id is kept to prove the next save reuses it.
        long row604 = calibrations(sessionId).get(1).getLong("id");
        run("oatr_calibratesession", "save", String.valueOf(sessionId), "user=3001", "reviewObjIds=[604,605]", "activityId=302",
                "talentmap=321");
        List<DynamicObject> rows = calibrations(sessionId);
        // After resaving with [604, 605], the first row is the same row 604 with its original id.
        // The 603 row is gone and 605 has been appended.
        assertEquals(Arrays.asList(row604, 604L, 605L), Arrays.asList(rows.get(0).getLong("id"), rows.get(0).getLong("reviewobject"),
                rows.get(1).getLong("reviewobject")));
        assertEquals(2, rows.size());
        // refusals: not an organizer under collaboration, an ended session, an ended activity
        assertFalse(run("oatr_calibratesession", "save", "801", "user=3003", "reviewObjIds=[603]", "activityId=302",
                "talentmap=321", "collaboration_flag=1").isSuccess());
        edit("oatr_calibratesession", 802, s -> s.set("calibratestatus", "C"));
        // Session 802 with status "C" refuses saving.
        assertFalse(run("oatr_calibratesession", "save", "802", "user=3001", "reviewObjIds=[603]", "activityId=302",
                "talentmap=321").isSuccess());
        edit("oatr_reviewactivity", 302, activity -> activity.set("activitystatus", "D"));
        // Activity status "D" refuses saving even for 3001 without collaboration.
        assertFalse(run("oatr_calibratesession", "save", "801", "user=3001", "reviewObjIds=[603]", "activityId=302",
                "talentmap=321").isSuccess());
        // The refused saves left 802 with its 2 rows and 801 with its 1 row, so no sync ran.
        assertEquals(2, calibrations(802).size());
        assertEquals(1, calibrations(801).size());
    }

    @Test
    void deleteSessionOnlyWaitingAndByOrganizer() throws IOException {
        // Under collaboration, 3003 is refused because it is not an organizer of 801.
        OperationResult refused = run("oatr_calibratesession", "delete", "801", "user=3003", "collaboration_flag=1");
        assertTrue(errors(refused).contains("组织者"));
        // Without collaboration only the status test applies. 801 is deleted and 802 is refused
        // for not waiting to start.
        OperationResult result = run("oatr_calibratesession", "delete", "801,802", "user=3001");
        assertNull(row("oatr_calibratesession", 801));
        assertNotNull(row("oatr_calibratesession", 802));
        assertTrue(errors(result).contains("待启动"));
        // Deleting 801 brings group 402's calibrate count to 2.
        assertEquals(2, row("oatr_reviewgroup", 402).getInt("calibratenum"));
    }

    @Test
    void onlineCalibrateCheck() throws IOException {
        // Both sessions pass the check for 3001 without collaboration.
        assertTrue(run("oatr_calibratesession", "donothing_onlinecalibrate", "801,802", "user=3001").isSuccess());
        OperationResult notOrganizer = run("oatr_calibratesession", "donothing_onlinecalibrate", "801", "user=3003",
                "collaboration_flag=1");
        assertTrue(errors(notOrganizer).contains("组织者"));
        // Emptying the activity's talent maps makes the session's map unresolvable, which produces
        // the missing-grid-map error.
        edit("oatr_reviewactivity", 302, activity -> activity.getDynamicObjectCollection("talentmapentry").clear());
        OperationResult mapGone = run("oatr_calibratesession", "donothing_onlinecalibrate", "802", "user=3001");
        assertTrue(errors(mapGone).contains("宫格地图不存在"));
    }

    @Test
    void beginCalibration() throws IOException {
        // Beginning row 903 sets its calibrateresult to "4" and moves session 801 to "B".
        assertTrue(run("oatr_onlinecalibration", "donothing_begin", "903", "user=3001").isSuccess());
        assertEquals("4", row("oatr_onlinecalibration", 903).getString("calibrateresult"));
        assertEquals("B", row("oatr_calibratesession", 801).getString("calibratestatus"));
        edit("oatr_reviewactivity", 302, activity -> activity.getDynamicObjectCollection("talentmapentry").clear());
        // The session is reset to "A" so the next step can show that a failed begin leaves it
        // unchanged.
        edit("oatr_calibratesession", 801, s -> s.set("calibratestatus", "A"));
        // With no talent maps, beginning fails.
        assertFalse(run("oatr_onlinecalibration", "donothing_begin", "903", "user=3001").isSuccess());
        // The status is still "A", so no part of the failed begin was kept.
        assertEquals("A", row("oatr_calibratesession", 801).getString("calibratestatus"));
    }

    @Test
    void finishCalibrationWritesResultsAndRecommendsToPools() throws IOException {
        // Finishing both rows of session 802 as user 3002.
        OperationResult result = run("oatr_onlinecalibration", "donothing_finish", "901,902", "user=3002");
        assertTrue(result.isSuccess(), errors(result));
        // Finishing moves the session to "C".
        assertEquals("C", row("oatr_calibratesession", 802).getString("calibratestatus"));
        DynamicObject map = row("oatr_reviewobject", 605).getDynamicObjectCollection("entryentity_map").get(0);
        // Object 605's map row takes talent map 321 and grid "8" from the calibration.
        assertEquals(Arrays.asList("321", "8"), Arrays.asList(map.getString("talentmap"), map.getString("grid")));
        DynamicObject calibration = row("oatr_onlinecalibration", 901);
        // The finishing user and a modify time are stamped on the calibration row.
        assertEquals(3002L, calibration.getLong("modifier"));
        assertNotNull(calibration.getDate("modifytime"));
        // The recommendations add 3 pool members.
        assertEquals(3, Store.query("poolmember", null).size());
        // The result's bill numbers carry the names of the recommended employees.
        assertTrue(result.getBillNos().values().containsAll(Arrays.asList("陈静", "杨磊")));
    }

    @Test
    void poolFailuresBecomeFatalErrors() throws IOException {
        // Finishing 901 alone first puts its employee in a pool, so the later rerun hits the
        // already-in-pool case.
        run("oatr_onlinecalibration", "donothing_finish", "901", "user=3002");
        // The second recommended-pool row of 902 is pointed at pool 5599, which the run reports as
        // nonexistent.
        edit("oatr_onlinecalibration", 902, r -> r.getDynamicObjectCollection("entryentity_rectalentpool").get(1).set("talentpool", 5599L));
        OperationResult result = run("oatr_onlinecalibration", "donothing_finish", "901,902", "user=3002");
        assertFalse(result.isSuccess());
        // Two errors: one for the duplicate member and one for the missing pool.
        assertEquals(2, result.getAllErrorInfo().size());
        // Pool failures are raised at FatalError level rather than as ordinary validation errors.
        assertTrue(result.getAllErrorInfo().stream().allMatch(error -> "FatalError".equals(error.getErrorLevel())));
        assertTrue(errors(result).contains("“陈静”推荐至储备池“高潜人才池”失败。原因：该员工已在储备池中"));
        assertTrue(errors(result).contains("“杨磊”推荐至储备池"));
        assertTrue(errors(result).contains("储备池不存在"));
        // The pool member count is 2 after the failed run.
        assertEquals(2, Store.query("poolmember", null).size());
    }
}
