package kd.pmgt.pmpt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListRuntime;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;

/** The workflow flex list (PmWorkFlowFlexListPlugin) and overdue work days (PmTaskBizHelper.setRowOverDays). */
class WorkflowOverdueJobsTest extends HostTest {

    /** The report task list as user 1 opens it, rows by task id. */
    private static Map<Object, DynamicObject> listRows() {
        ListView view = ListRuntime.openList("pmpt_reporttaskview");
        Map<Object, DynamicObject> rows = new HashMap<>();
        view.getRows().forEach(r -> rows.put(r.getPkValue(), r));
        return rows;
    }

    private static void seed(String entity, String json) {
        MemoryStore.seed(entity, JSON.parseObject(json));
    }

    /** A checked latest task of user 1 (listed by the report task list), with the given project and dates. */
    private static void seedTask(long id, String project, String planEnd, String realEnd, long planType) {
        seed("pmpt_task", "{\"id\":" + id + ",\"number\":\"T-" + id + "\",\"name\":\"Task " + id + "\",\"status\":\"C\","
            + "\"billstatus\":\"C\",\"islatest\":true,\"responsibleperson\":1,\"project\":" + project
            + ",\"belongplantype\":" + planType + ",\"tasksource\":212,\"creatororg\":2,\"planstarttime\":\"2026-12-01\","
            + "\"planendtime\":\"" + planEnd + "\",\"realendtime\":\"" + realEnd + "\"}");
    }

    private static void assertDays(int expected, DynamicObject row) {
        assertEquals(0, BigDecimal.valueOf(expected).compareTo(row.getBigDecimal("realtimedeviation")),
            "realtimedeviation of " + row.getPkValue() + " was " + row.getBigDecimal("realtimedeviation"));
    }

    /** Sets the actual end of a stored task (the report task view lists the task records). */
    private static void finish(long taskId, String date) {
        for (String entity : List.of("pmpt_task", "pmpt_reporttaskview")) {
            DynamicObject task = MemoryStore.find(entity, taskId);
            if (task != null) {
                task.set("realendtime", kd.bos.dataentity.utils.ObjectConverter.toDate(date));
            }
        }
    }

    @Test
    void listRowsGetOverdueDaysAndTheNextAuditors() {
        finish(801L, "2026-12-28");

        Map<Object, DynamicObject> rows = listRows();

        // 801 ends 2026-12-28, planned 2026-12-10: project 101's calendar counts Dec 10, 11, 14-18, 21-24, 28
        // (Dec 25 is its day off)
        assertDays(12, rows.get(801L));
        // report 903 is in workflow: node, then the first three entries (a blank name adds nothing), then "..."
        assertEquals("Department review/Zhang San,Wang Wu,...", rows.get(801L).getString("nextauditor"));
        // 803 is not late and has no unchecked report
        assertDays(0, rows.get(803L));
        assertEquals("", rows.get(803L).get("nextauditor"));
    }

    @Test
    void nextAuditorsShowSuspendedLabelTheLastNodeReadAndSkipCheckedReports() {
        seed("pmpt_taskreport", "{\"id\":904,\"billno\":\"TR-904\",\"billstatus\":\"B\",\"task\":803,\"latest\":true}");
        seed("pmpt_taskreport", "{\"id\":905,\"billno\":\"TR-905\",\"billstatus\":\"C\",\"task\":803,\"latest\":true}");
        seed("wf_bizprocessstatus", "{\"id\":1491,\"businesskey\":\"904\",\"currentnode\":\"Site check\","
            + "\"participantname\":\"Li Si\",\"processstatus\":\"2\"}");
        seed("wf_bizprocessstatus", "{\"id\":1492,\"businesskey\":\"904\",\"currentnode\":\"Final check\","
            + "\"participantname\":\"Zhao Liu\",\"processstatus\":\"1\"}");
        seed("wf_bizprocessstatus", "{\"id\":1493,\"businesskey\":\"905\",\"currentnode\":\"Audited\","
            + "\"participantname\":\"Qian Qi\",\"processstatus\":\"1\"}");

        DynamicObject row = listRows().get(803L);

        // suspended entry shows the label instead of Li Si; the node is that of the last entry read;
        // the checked report 905 is left out
        assertEquals("Final check/挂起,Zhao Liu", row.getString("nextauditor"));
    }

    @Test
    void taskListGivesTheNextAuditorsToItsUncheckedRows() {
        seed("wf_bizprocessstatus", "{\"id\":1494,\"businesskey\":\"802\",\"currentnode\":\"Approval\","
            + "\"participantname\":\"Li Si\",\"processstatus\":\"1\"}");
        seed("wf_bizprocessstatus", "{\"id\":1495,\"businesskey\":\"801\",\"currentnode\":\"Approval\","
            + "\"participantname\":\"Li Si\",\"processstatus\":\"1\"}");
        finish(802L, "2026-12-21");

        Map<Object, DynamicObject> rows = new HashMap<>();
        ListRuntime.openList("pmpt_task").getRows().forEach(r -> rows.put(r.getPkValue(), r));

        // 802 is temp-saved, has no project and ends Dec 21, planned Dec 18: its org counts Dec 18 and 21, minus one
        assertEquals("Approval/Li Si", rows.get(802L).getString("nextauditor"));
        assertDays(1, rows.get(802L));
        // 801 is checked: no lookup
        assertEquals("", rows.get(801L).get("nextauditor"));
    }

    @Test
    void projectWithoutCalendarCountsOnItsOrgCalendar() {
        // project 102 has no calendar; its creating org 2 gets one with Dec 14 off
        seed("pmpt_projworkcalendarset", "{\"id\":591,\"number\":\"CAL-ORG2\",\"name\":\"Org 2 calendar\",\"org\":2,"
            + "\"version\":\"v1\",\"dateentry\":[{\"workdate\":\"2026-12-14\",\"datetype\":\"2\"}]}");
        seedTask(891L, "102", "2026-12-10", "2026-12-16", 214L);
        // ended before the planned end day is over: not late
        seedTask(892L, "102", "2026-12-10", "2026-12-10 18:00:00", 214L);

        Map<Object, DynamicObject> rows = listRows();

        // Dec 10, 11, 15, 16 (the default calendar would count Dec 14 too)
        assertDays(4, rows.get(891L));
        assertDays(0, rows.get(892L));
    }

    @Test
    void taskWithoutProjectCountsOnItsOrgCalendarMinusOneWithTheDayOffCorrection() {
        seed("pmpt_projworkcalendarset", "{\"id\":591,\"number\":\"CAL-ORG2\",\"name\":\"Org 2 calendar\",\"org\":2,"
            + "\"version\":\"v1\",\"dateentry\":[{\"workdate\":\"2026-12-14\",\"datetype\":\"2\"}]}");
        // an assigned task without project: its org is the assigned task's creating org (2)
        seedTask(893L, "null", "2026-12-12", "2026-12-16", 213L);
        seed("pmpt_assigntask", "{\"id\":893,\"billno\":\"AT-893\",\"creatororg\":2}");

        Map<Object, DynamicObject> rows = listRows();

        // planned end Sat Dec 12 (day off), ended Wed Dec 16 (work day): Dec 15, 16 = 2, +1 for the day-off start,
        // then minus one
        assertDays(2, rows.get(893L));
    }

    @Test
    void lateTaskWhoseOrgIsNotFoundGetsNoNegativeDays() {
        // a personal-plan task without project whose plan is not found: no org calendar to count on
        seedTask(894L, "null", "2026-12-10", "2026-12-16", 215L);

        assertDays(0, listRows().get(894L));
    }
}
