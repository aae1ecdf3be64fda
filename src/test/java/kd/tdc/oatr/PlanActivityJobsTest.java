/*
 * Runs plan, activity-template and review-activity operations through the job runner and checks
 * stored statuses, timestamps, usage counts, cascades and snapshots. Some tests reach refusal
 * paths by editing rows first. The JSON templates and the rows helper build @file targets for
 * saves, and the status and num helpers read single fields back. Together the tests exercise the
 * status validators, including the activity start, stop and delete checks and the talent-map
 * check. They also check that template and plan activity counts move with saves and deletes and
 * are given back when a later step of the transaction fails.
 */
package kd.tdc.oatr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.Store;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

import org.junit.jupiter.api.Test;

/** Plan, template and activity jobs (issue 3). */
class PlanActivityJobsTest extends JobTestBase {
    /**
     * Template 202 with one talent map row. The y axis is left as %s: 'potential' gives a valid
     * row, 'perf' equal axes, null a missing axis.
     */
    private static final String TPL_ROW = "{'id':202,'number':'TPL202','name':'T','status':'A','activitynum':0,"
            + "'talentmapentry':[{'id':221,'gridtemplate':'g9','xaxisdim':'perf','yaxisdim':%s}]}";
    /**
     * A new activity with no id under plan 101. The template id is filled in with %d.
     */
    private static final String NEW_ACTIVITY = "{'number':'ACT9','name':'A','activitystatus':'A','reviewplan':101,"
            + "'activitytemplate':%d,'createorg':4001,'talentmapentry':[{'gridtemplate':'g9','xaxisdim':'perf','yaxisdim':'potential'}]}";

    /**
     * Joins the rows, turns every single quote into a double quote to make JSON, and writes the
     * array to a file. Any apostrophe inside a value is converted too.
     */
    private String rows(String... json) throws IOException {
        return rowsFile("[" + String.join(",", json).replace('\'', '"') + "]");
    }

    private static String status(String entity, long id, String field) {
        return row(entity, id).getString(field);
    }

    private static int num(String entity, long id) {
        // The usage count kept on templates and plans.
        return row(entity, id).getInt("activitynum");
    }

    @Test
    void planStart() throws IOException {
        // Starting plan 101 sets its planstatus to "B".
        assertTrue(run("oatr_reviewplan", "donothing_start", "101", "user=3001").isSuccess());
        assertEquals("B", status("oatr_reviewplan", 101, "planstatus"));
    }

    @Test
    void planStop() throws IOException {
        // Stopping plan 102 passes the stop validator and sets "D".
        assertTrue(run("oatr_reviewplan", "donothing_stop", "102", "user=3001").isSuccess());
        assertEquals("D", status("oatr_reviewplan", 102, "planstatus"));
    }

    @Test
    void planEnd() throws IOException {
        // Ending plan 102 sets "C".
        assertTrue(run("oatr_reviewplan", "donothing_end", "102", "user=3001").isSuccess());
        assertEquals("C", status("oatr_reviewplan", 102, "planstatus"));
    }

    @Test
    void templateSave() throws IOException {
        // A valid template save keeps status "A" and stamps contentchangetime.
        assertTrue(run("oatr_activitytpl", "save", rows(String.format(TPL_ROW, "'potential'")), "user=3001").isSuccess());
        assertEquals("A", status("oatr_activitytpl", 202, "status"));
        assertNotNull(row("oatr_activitytpl", 202).getDate("contentchangetime"));
    }

    @Test
    void templateSubmit() throws IOException {
        // Submitting moves the template to "B" and also stamps contentchangetime.
        assertTrue(run("oatr_activitytpl", "submit", "202", "user=3001").isSuccess());
        assertEquals("B", status("oatr_activitytpl", 202, "status"));
        assertNotNull(row("oatr_activitytpl", 202).getDate("contentchangetime"));
    }

    @Test
    void activitySave() throws IOException {
        // 301 moves to template 202 with one new talent map: its objects' mapbefore rows follow
        String changed = "{'id':301,'number':'ACT301','name':'A','activitystatus':'A','reviewplan':101,'activitytemplate':202,"
                + "'createorg':4001,'talentmapentry':[{'id':399,'gridtemplate':'g4','xaxisdim':'perf','yaxisdim':'potential'}]}";
        assertTrue(run("oatr_reviewactivity", "save", rows(changed), "user=3001").isSuccess());
        // Moving 301 gives one count back to template 201 and adds one to 202, so both read 1.
        // Plan 101 is unchanged at 1 because the plan did not change.
        assertEquals(1, num("oatr_activitytpl", 201));
        assertEquals(1, num("oatr_activitytpl", 202));
        assertEquals(1, num("oatr_reviewplan", 101));
        for (long objId : new long[]{601, 602}) {
            // Each object of 301 has its mapbefore rebuilt to exactly one row pointing at the new
            // map row 399.
            DynamicObject mapBefore = row("oatr_reviewobject", objId).getDynamicObjectCollection("entryentity_mapbefore").get(0);
            assertEquals(399L, mapBefore.getLong("talentmap"));
            assertEquals(1, row("oatr_reviewobject", objId).getDynamicObjectCollection("entryentity_mapbefore").size());
        }
    }

    @Test
    void activityDelete() throws IOException {
        // Deleting 301 cascades to its group 401, tool 501 and object 601.
        assertTrue(run("oatr_reviewactivity", "delete", "301", "user=3001").isSuccess());
        assertNull(row("oatr_reviewactivity", 301));
        assertNull(row("oatr_reviewgroup", 401));
        assertNull(row("oatr_reviewtool", 501));
        assertNull(row("oatr_reviewobject", 601));
        // The delete takes one from template 201 and from plan 101, leaving 1 and 0.
        assertEquals(1, num("oatr_activitytpl", 201));
        assertEquals(0, num("oatr_reviewplan", 101));
    }

    @Test
    void activityStart() throws IOException {
        // Starting 301 sets status "B" and fills the first dimension row's evaluations with 1301
        // and 1302.
        assertTrue(run("oatr_reviewactivity", "donothing_start", "301", "user=3001").isSuccess());
        DynamicObject activity = row("oatr_reviewactivity", 301);
        assertEquals("B", activity.getString("activitystatus"));
        assertEquals(Arrays.asList(1301L, 1302L), activity.getDynamicObjectCollection("dimesionentry").get(0)
                .getDynamicObjectCollection("dimevaluation").stream().map(r -> r.getLong("fbasedataid_id")).collect(Collectors.toList()));
        // Objects of 301 get different review statuses on start: 602 gets "2" and 601 "0".
        assertEquals("2", status("oatr_reviewobject", 602, "reviewstatus"));
        assertEquals("0", status("oatr_reviewobject", 601, "reviewstatus"));
    }

    @Test
    void activityStop() throws IOException {
        // A one-element array lets the lambda below store the message id, since a lambda can only
        // capture effectively final locals.
        long[] messageId = new long[1];
        edit("oatr_employeeeval", 701, q -> {
            // The message is sent from inside the edit so the evaluation row stores its id.
            messageId[0] = MessageCenterServiceHelper.sendMessage(new MessageInfo());
            q.set("messageid", messageId[0]);
        });
        // Renaming 603 lets the test show that stopping rewrites the name from the talent file.
        edit("oatr_reviewobject", 603, o -> o.set("name", "旧名"));
        // Stopping 302 sets "D".
        assertTrue(run("oatr_reviewactivity", "donothing_stop", "302", "user=3001").isSuccess());
        assertEquals("D", status("oatr_reviewactivity", 302, "activitystatus"));
        // Objects 603 to 607 end with statuses 6, 6, 6, 4 and 5.
        assertEquals("6|6|6|4|5", Arrays.stream(new long[]{603, 604, 605, 606, 607})
                .mapToObj(id -> status("oatr_reviewobject", id, "reviewstatus")).collect(Collectors.joining("|")));
        // Each evaluation's status is read from an entity:id key. The expected pattern is
        // C|B|C|B|C.
        assertEquals("C|B|C|B|C", Arrays.stream(new String[]{"oatr_employeeeval:701", "oatr_employeeeval:702",
                "oatr_superioreval:711", "oatr_superioreval:712", "oatr_superioreval:713"})
                .map(k -> status(k.split(":")[0], Long.parseLong(k.split(":")[1]), "evalstatus")).collect(Collectors.joining("|")));
        // The terminated questionnaire gets a termination description.
        assertEquals("基于终止盘点执行问卷终止", status("oatr_employeeeval", 701, "terminatedesc"));
        // The message whose id was stored on evaluation 701 is recalled.
        assertEquals("recalled", status("message", messageId[0], "status"));
        // snapshots: object name from its talent file, collaborator name, evaluation items
        assertEquals("李娜", status("oatr_reviewobject", 603, "name"));
        // The collaborator name snapshot is written on group 403's first row.
        assertEquals("王芳", row("oatr_reviewgroup", 403).getDynamicObjectCollection("entryentity").get(0).getString("collaboratorname"));
        // Tool 502's item snapshot holds both item names in order.
        assertEquals("业绩|潜力", row("oatr_reviewtool", 502).getDynamicObjectCollection("entryentity_itemsnap").stream()
                .map(r -> r.getString("itemname")).collect(Collectors.joining("|")));
        // The org tree tag is stored as JSON: 4002 is a child of 4001, and 4001 has parent 0.
        assertEquals("[{\"id\":4002,\"parentid\":4001},{\"id\":4001,\"parentid\":0}]", status("oatr_reviewactivity", 302, "objorgtree_tag"));
    }

    @Test
    void activityComplete() throws IOException {
        // Session 802 is set to "C" so every session of 302 is waiting or finished. Otherwise
        // ending is refused, as validatorRefusals shows.
        edit("oatr_calibratesession", 802, s -> s.set("calibratestatus", "C"));
        // 605 was calibrated to "8": that result stays
        edit("oatr_reviewobject", 605, o -> {
            // The added map row gives 605 a calibrated grid before the end runs.
            DynamicObject map = o.getDynamicObjectCollection("entryentity_map").addNew();
            map.set("talentmap", 321L);
            map.set("grid", "8");
        });
        // Ending 302 sets "C", a finish time and the org tree tag.
        assertTrue(run("oatr_reviewactivity", "donothing_end", "302", "user=3001").isSuccess());
        DynamicObject activity = row("oatr_reviewactivity", 302);
        assertEquals("C", activity.getString("activitystatus"));
        assertNotNull(activity.getDate("finishtime"));
        assertNotNull(activity.getString("objorgtree_tag"));
        // Objects end with statuses 4, 4, 4, 4 and 5. Superior evaluation 713 reads "C".
        assertEquals("4|4|4|4|5", Arrays.stream(new long[]{603, 604, 605, 606, 607})
                .mapToObj(id -> status("oatr_reviewobject", id, "reviewstatus")).collect(Collectors.joining("|")));
        assertEquals("C", status("oatr_superioreval", 713, "evalstatus"));
        // Each object keeps exactly one map row, and its reviewresult equals that row's grid. 605
        // keeps its "8", giving 4|5|8|6|2.
        assertEquals("4|5|8|6|2", Arrays.stream(new long[]{603, 604, 605, 606, 607}).mapToObj(id -> {
            DynamicObject object = row("oatr_reviewobject", id);
            assertEquals(1, object.getDynamicObjectCollection("entryentity_map").size());
            assertEquals(object.getString("reviewresult"), object.getDynamicObjectCollection("entryentity_map").get(0).getString("grid"));
            return object.getString("reviewresult");
        }).collect(Collectors.joining("|")));
    }

    @Test
    void batchConfirm() throws IOException {
        // Plan 102 is reset to "A" so both plans are startable.
        edit("oatr_reviewplan", 102, p -> p.set("planstatus", "A"));
        // Starting two plans without batchconfirm is cancelled. Its message contains the row count
        // 2, and neither plan changes.
        OperationResult cancelled = run("oatr_reviewplan", "donothing_start", "101,102", "user=3001");
        assertFalse(cancelled.isSuccess());
        assertTrue(cancelled.getMessage().contains("2"), cancelled.getMessage());
        assertEquals("A", status("oatr_reviewplan", 101, "planstatus"));
        assertEquals("A", status("oatr_reviewplan", 102, "planstatus"));
        // With batchconfirm=1 the same two plans both start.
        assertTrue(run("oatr_reviewplan", "donothing_start", "101,102", "user=3001", "batchconfirm=1").isSuccess());
        assertEquals("B", status("oatr_reviewplan", 101, "planstatus"));
        assertEquals("B", status("oatr_reviewplan", 102, "planstatus"));
        // one row left after a validator refusal goes on without confirmation
        OperationResult stop = run("oatr_reviewactivity", "donothing_stop", "301,302", "user=3001");
        // Two stoppable activities without batchconfirm give no error entries but do give a
        // message.
        assertEquals(0, stop.getAllErrorInfo().size());
        assertNotNull(stop.getMessage());
        // Activity 302 is set to "C", so only 301 remains stoppable.
        edit("oatr_reviewactivity", 302, a -> a.set("activitystatus", "C"));
        OperationResult single = run("oatr_reviewactivity", "donothing_stop", "301,302", "user=3001");
        // The only error is the stop validator's refusal of 302, and 301 still moves to "D".
        assertEquals("仅可停止状态为“待启动、进行中”的盘点活动。", errors(single));
        assertEquals("D", status("oatr_reviewactivity", 301, "activitystatus"));
    }

    @Test
    void countDeltasAndRollback() throws IOException {
        // Saving a new activity on template 201 and plan 101 raises their counts to 3 and 2.
        assertTrue(run("oatr_reviewactivity", "save", rows(String.format(NEW_ACTIVITY, 201)), "user=3001").isSuccess());
        assertEquals(3, num("oatr_activitytpl", 201));
        assertEquals(2, num("oatr_reviewplan", 101));
        // The new activity's id is the one that is neither 301 nor 302.
        long newId = Store.query("oatr_reviewactivity", null).stream().mapToLong(a -> a.getLong("id"))
                .filter(id -> id != 301 && id != 302).findFirst().getAsLong();
        // deleting two activities sharing template 201 and plan 101 takes two from each
        assertTrue(run("oatr_reviewactivity", "delete", "301," + newId, "user=3001").isSuccess());
        // Each of the two deleted activities takes one: template 201 goes from 3 to 1 and plan 101
        // from 2 to 0.
        assertEquals(1, num("oatr_activitytpl", 201));
        assertEquals(0, num("oatr_reviewplan", 101));
        // a failure later in the transaction (a broken object row of 302) gives the moved counts back
        edit("oatr_reviewobject", 603, o -> o.getDynamicObjectCollection("entryentity_mapbefore").get(0).set("talentmap", "x"));
        String moved = "{'id':302,'number':'ACT302','name':'M','activitystatus':'A','reviewplan':101,'activitytemplate':202,"
                + "'createorg':4001,'talentmapentry':[{'id':321,'gridtemplate':'g9','xaxisdim':'perf','yaxisdim':'potential'}]}";
        // The save moves 302 to template 202 and plan 101, and it fails.
        assertFalse(run("oatr_reviewactivity", "save", rows(moved), "user=3001").isSuccess());
        // the host saved the row (the store is not restored), so the counts had moved before the rollback
        assertEquals("M", status("oatr_reviewactivity", 302, "name"));
        // The counts match the state before the move: template 201 and plan 102 still count 302,
        // while 202 and plan 101 stay 0.
        assertEquals(1, num("oatr_activitytpl", 201));
        assertEquals(0, num("oatr_activitytpl", 202));
        assertEquals(1, num("oatr_reviewplan", 102));
        assertEquals(0, num("oatr_reviewplan", 101));
    }

    @Test
    void validatorRefusals() throws IOException {
        // Each line pairs a refused operation with its exact validator message.
        assertEquals("仅可开始状态为“待启动”的评估计划。", errors(run("oatr_reviewplan", "donothing_start", "102", "user=3001")));
        assertEquals("仅可停止状态为“进行中”的评估计划。", errors(run("oatr_reviewplan", "donothing_stop", "101", "user=3001")));
        assertEquals("仅可结束状态为“进行中”的评估计划。", errors(run("oatr_reviewplan", "donothing_end", "101", "user=3001")));
        // Equal axes on the template's talent map row 1.
        assertEquals("人才地图第1行：横轴维度与纵轴维度不能相同。",
                errors(run("oatr_activitytpl", "save", rows(String.format(TPL_ROW, "'perf'")), "user=3001")));
        // A null y axis is reported as a missing field, not as equal axes.
        assertEquals("人才地图第1行：请填写宫格模板、横轴维度与纵轴维度。",
                errors(run("oatr_activitytpl", "submit", rows(String.format(TPL_ROW, "null")), "user=3001")));
        // The refused submit left template 202 at "A".
        assertEquals("A", status("oatr_activitytpl", 202, "status"));
        // User 3002 lacks save permission on activities.
        assertEquals("无“我管理的盘点活动”的“保存”权限，请联系管理员。",
                errors(run("oatr_reviewactivity", "save", rows(String.format(NEW_ACTIVITY, 202)), "user=3002")));
        // The refused save moved no count.
        assertEquals(0, num("oatr_activitytpl", 202));
        assertEquals("仅可启动状态为“待启动”的盘点活动。", errors(run("oatr_reviewactivity", "donothing_start", "302", "user=3001")));
        // contains allows other messages alongside the delete refusal. 302 is still stored
        // afterwards.
        assertTrue(errors(run("oatr_reviewactivity", "delete", "302", "user=3001")).contains("仅可删除状态为“待启动”的盘点活动。"));
        assertNotNull(row("oatr_reviewactivity", 302));
        assertEquals("仅可完成状态为“进行中”的盘点活动。", errors(run("oatr_reviewactivity", "donothing_end", "301", "user=3001")));
        // Ending 302 is refused while a session is neither waiting nor finished, and the activity
        // stays at "B".
        assertEquals("盘点活动下所有校准会均为“待启动、已完成”才能完成盘点活动。",
                errors(run("oatr_reviewactivity", "donothing_end", "302", "user=3001")));
        assertEquals("B", status("oatr_reviewactivity", 302, "activitystatus"));
        // Activity 301 is set to "C" to reach the stop refusal for an ended activity.
        edit("oatr_reviewactivity", 301, a -> a.set("activitystatus", "C"));
        assertEquals("仅可停止状态为“待启动、进行中”的盘点活动。", errors(run("oatr_reviewactivity", "donothing_stop", "301", "user=3001")));
    }
}
