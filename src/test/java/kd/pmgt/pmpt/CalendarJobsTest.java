/*
 * Drives both project work-calendar forms and the change-calendar tips dialog through FormRuntime,
 * using the example data that HostTest seeds before each test. The helpers open a form and click
 * org-tree nodes, put dates and a date type on the WorkCalendar control before firing its click,
 * and answer the tips dialog shown last. The assertions then read the stored calendar entries and
 * tasks back from MemoryStore. Parameterized tests run one scenario against each of the two form
 * ids. Order matters: a node is clicked before dates are clicked, and the tips dialog must already
 * be shown when answerTip reads it.
 */
package kd.pmgt.pmpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormRuntime;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Html;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.WorkCalendar;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.pmgt.pmbs.common.utils.DateUtil;

/** The work calendars (PmProjWorkCalenderEditPlugin, ProjWorkCalenderExtEditPlugin) and the change-calendar dialog. */
class CalendarJobsTest extends HostTest {
    private static final String PM = "pmpt_projworkcalendar";
    private static final String EXT = "pmpt_projworkcalendarext";

    /** Opens the calendar form, expands org 1 and clicks the nodes given. */
    private static FormView open(String form, String... nodes) {
        // A null pk opens a fresh form. Node 1 is clicked before the given nodes, so a project
        // such as 101proj is reached through its org, which the tree test shows is its parent.
        FormView view = FormRuntime.open(form, null);
        FormRuntime.treeNode(view, "orgtree", "1");
        for (String node : nodes) {
            FormRuntime.treeNode(view, "orgtree", node);
        }
        return view;
    }

    /** The user selects days of the calendar with a date type and clicks it. */
    private static void clickDates(FormView view, String type, String... dates) {
        WorkCalendar calendar = view.getControl("workcalendarap");
        // The dates and the type are put on the control first, so the click fired afterwards
        // carries them; every listed date gets the same type.
        calendar.setDateList(Arrays.asList(dates));
        calendar.setDateType(type);
        FormRuntime.click(view, "workcalendarap");
    }

    /** Answers the change-calendar tip the view showed last with the priority and saves it. */
    private static FormView answerTip(FormView view, String priority) {
        // Reads the most recently shown form, so it must run right after the click that showed the
        // tip; with nothing shown the index -1 fails.
        FormShowParameter tip = view.shownForms.get(view.shownForms.size() - 1);
        assertEquals("pmpt_changecalendartips", tip.getFormId());
        // The close callback id is what routes the dialog's answer back to the calendar form.
        assertEquals("closesetcalendartip", tip.getCloseCallBack().getActionId());
        FormView dialog = FormRuntime.open(tip);
        // Row index -1 addresses a header field, not an entry row. Priority "2" sets the end-time
        // flag, as dialogWarnsTurnsThePriorityIntoAFlagAndReturnsTheCodedAnswer shows.
        FormRuntime.setValue(dialog, "priority", -1, priority);
        // Saving closes the dialog and hands its coded answer back to the calendar form.
        FormRuntime.op(dialog, "save");
        return dialog;
    }

    private static DynamicObject task(long id) {
        // Reads the stored task, so the assertions see what the plugin saved rather than the
        // form's state.
        return MemoryStore.find("pmpt_task", id);
    }

    private static String day(DynamicObject task, String field) {
        // Formats as yyyy-MM-dd, the shape every date assertion compares against.
        return DateUtil.formatShortDate(task.getDate(field));
    }

    private static void seedCalendar(long id, String project, long org, String end) {
        // The project value is spliced in as raw JSON, so "null" gives an org-level calendar and
        // "102" binds it to project 102. The calendar is valid from 2026-01-01 through end and has
        // no marked days.
        MemoryStore.seed("pmpt_projworkcalendarset", JSON.parseObject("{\"id\":" + id + ",\"number\":\"C" + id
            + "\",\"project\":" + project + ",\"org\":" + org + ",\"isindividuation\":false,"
            + "\"startvaliddate\":\"2026-01-01\",\"endvaliddate\":\"" + end + "\",\"dateentry\":[]}"));
    }

    /**
     * Returns the date type stored on the calendar's dateentry row for that day. Null means the
     * day was never marked, which is how the tests check that a click stored nothing.
     */
    private static String dateType(long calendar, String date) {
        for (DynamicObject row : MemoryStore.find("pmpt_projworkcalendarset", calendar).getDynamicObjectCollection("dateentry")) {
            if (date.equals(DateUtil.formatShortDate(row.getDate("workdate")))) {
                return row.getString("datetype");
            }
        }
        return null;
    }

    @Test
    void projectDatesAskFirstThenMoveTheProjectTaskEnds() {
        FormView view = open(PM, "101proj");
        FormRuntime.setValue(view, "year", -1, 2027);
        clickDates(view, "2", "2027-01-05", "2027-01-06");
        // Project 101 has tasks, so the click only shows the tip, and calendar 501 stays unchanged
        // until it is answered.
        assertNull(dateType(501L, "2027-01-05"), "tasks exist: nothing is marked before the answer");

        // Priority 1 keeps the durations: task 3011 still lasts 5 days while its end moves later.
        FormView dialog = answerTip(view, "1");

        assertTrue(dialog.closed);
        assertEquals("2", dateType(501L, "2027-01-06"));
        assertEquals("2027-01-12", day(task(3011L), "planendtime")); // 5 work days from Jan 4 skip Jan 5, 6
        assertEquals("2027-01-18", day(task(3013L), "planendtime")); // Jan 13 is a rest day already
        assertEquals("2027-01-22", day(task(803L), "planendtime"));
        assertEquals(0, new BigDecimal(5).compareTo(task(3011L).getBigDecimal("absoluteduration")));
    }

    @ParameterizedTest
    @ValueSource(strings = {PM, EXT})
    void orgDatesWithEndPriorityRecountOrgTaskDurations(String form) {
        // An org calendar for org 2, valid through 2027, so both clicked December 2026 dates fall
        // inside it.
        seedCalendar(591L, "null", 2L, "2027-12-31");
        FormView view = open(form, "2");
        clickDates(view, "2", "2026-12-15", "2026-12-16");
        // Priority 2 keeps the end time, so task 802's end stays on 2026-12-18 and its duration is
        // recounted to 3.
        answerTip(view, "2");

        assertEquals("2", dateType(591L, "2026-12-15"));
        assertEquals(0, new BigDecimal(3).compareTo(task(802L).getBigDecimal("absoluteduration")));
        assertEquals("2026-12-18", day(task(802L), "planendtime"));
        assertEquals("2027-01-22", day(task(803L), "planendtime")); // a project task: not the org's
    }

    @Test
    void dialogWarnsTurnsThePriorityIntoAFlagAndReturnsTheCodedAnswer() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("pmpt_changecalendartips");
        Map<String, Object> params = new HashMap<>();
        params.put("dateList", Arrays.asList("2027-01-05"));
        params.put("dateType", "1");
        // The same two custom params the tips dialog receives when a calendar form shows it: the
        // selected dates and their type.
        p.setCustomParams(params);
        FormView dialog = FormRuntime.open(p);
        assertTrue(((Html) dialog.getControl("htmlap")).getContent().contains("修改日历会影响项目任务的计划时间和工期"));

        FormRuntime.op(dialog, "save");
        // Saving without a priority shows an error and leaves the dialog open.
        assertEquals("error: 请选择优先级。", dialog.messages.get(dialog.messages.size() - 1));
        assertFalse(dialog.closed);

        FormRuntime.setValue(dialog, "priority", -1, "2");
        // Choosing priority 2 sets the two boolean flags to opposite values.
        assertEquals(Boolean.TRUE, dialog.getModel().getValue("endtimepriority"));
        assertEquals(Boolean.FALSE, dialog.getModel().getValue("durationpriority"));
        FormRuntime.op(dialog, "save");
        assertTrue(dialog.closed);
        // The answer concatenates the priority, the date list as JSON and the date type: "2" +
        // ["2027-01-05"] + "1".
        assertEquals("2[\"2027-01-05\"]1", dialog.returnedData);
    }

    @Test
    void withoutDatesOnlyThePriorityReturns() {
        FormView dialog = FormRuntime.open("pmpt_changecalendartips", null);
        FormRuntime.setValue(dialog, "priority", -1, "1");
        FormRuntime.op(dialog, "save");
        // Without custom params only the priority comes back; MasterPlanJobsTest closes its
        // calendar dialog with an answer of this shape.
        assertEquals("1", dialog.returnedData);
    }

    @ParameterizedTest
    @ValueSource(strings = {PM, EXT})
    void treeLoadsPermittedProjectsAsLeavesAndLeafOrgsWithProjectsExpandable(String form) {
        FormView view = open(form);
        TreeView tree = view.getControl("orgtree");
        // Project nodes carry the project id with a "proj" suffix, which keeps them apart from org
        // ids such as 2.
        assertEquals("1", tree.getNode("101proj").getParentid());
        assertNull(tree.getNode("101proj").getChildren());
        assertEquals("blue", tree.getNode("101proj").getColor());
        assertNotNull(tree.getNode("2").getChildren(), "org 2 is a leaf org but created project 102");
        // Clicking org 1 or a project node again must not add nodes, so repeated expansion never
        // duplicates children.
        int size = tree.getAllNodes().size();
        FormRuntime.treeNode(view, "orgtree", "1");
        assertEquals(size, tree.getAllNodes().size());
        FormRuntime.treeNode(view, "orgtree", "101proj");
        assertEquals(size, tree.getAllNodes().size());
    }

    @ParameterizedTest
    @ValueSource(strings = {PM, EXT})
    void searchStepsThroughProjectsThenOrgsAndWraps(String form) {
        FormView view = open(form);
        TreeView tree = view.getControl("orgtree");
        // Three searches for the same text step from 101proj to 102proj and then wrap back to
        // 101proj.
        for (String id : new String[]{"101proj", "102proj", "101proj"}) {
            FormRuntime.search(view, "treesearchap", "Project");
            assertEquals(id, tree.getTreeState().getFocusNodeId());
        }
        // Focusing 102proj also expanded its parent org 2.
        assertEquals("2", tree.getNode("102proj").getParentid());
        assertTrue(tree.getTreeState().getExpandedNodeIds().contains("2"));
        // An org name match comes after the project matches.
        FormRuntime.search(view, "treesearchap", "Engineering");
        assertEquals("2", tree.getTreeState().getFocusNodeId());
        FormRuntime.search(view, "treesearchap", "zzz");
        assertEquals("tip: 搜索已完成，未找到匹配项。", view.messages.get(view.messages.size() - 1));
    }

    @ParameterizedTest
    @ValueSource(strings = {PM, EXT})
    void dateClickNeedsACalendarAndTheValidPeriodElseMarksAtOnce(String form) {
        FormView view = open(form);
        // With only org 1 selected there is no calendar, so the click just shows the message.
        clickDates(view, "2", "2026-12-28");
        assertEquals("message: 请先给组织或者项目设置日历。", view.messages.get(view.messages.size() - 1));

        // The project's calendar ends on 2026-12-31; nodes 2 and 102proj are clicked so the form
        // picks it up.
        seedCalendar(592L, "102", 2L, "2026-12-31");
        FormRuntime.treeNode(view, "orgtree", "2");
        FormRuntime.treeNode(view, "orgtree", "102proj");
        // The range crosses the end date and is refused as a whole, so even 2026-12-30, which lies
        // inside, stays unmarked.
        clickDates(view, "2", "2026-12-30", "2027-01-02");
        assertEquals("tip: 不能标注当前组织设置的有效期间之外的日历。", view.messages.get(view.messages.size() - 1));
        assertNull(dateType(592L, "2026-12-30"));

        clickDates(view, "1", "2026-12-26", "2026-12-27"); // no tasks in project 102: marked at once
        // No tips dialog was shown, because nothing needs an answer when there are no tasks.
        assertTrue(view.shownForms.isEmpty());
        assertEquals("1", dateType(592L, "2026-12-27"));
        // The control itself shows the new marks as well as the store.
        assertEquals("1", ((WorkCalendar) view.getControl("workcalendarap")).getMarkedDates().get("2026-12-26"));
    }

    @ParameterizedTest
    @ValueSource(strings = {PM, EXT})
    void twoOpenCalendarsKeepTheirOwnSearchHits(String form) {
        FormView first = open(form);
        FormRuntime.search(first, "treesearchap", "Project");
        FormView second = open(form);
        FormRuntime.search(second, "treesearchap", "Engineering");
        assertEquals("2", ((TreeView) second.getControl("orgtree")).getTreeState().getFocusNodeId());
        // The first view's next step still goes on from its own hit 101proj to 102proj, untouched
        // by the second view's search.
        FormRuntime.search(first, "treesearchap", "Project");
        assertEquals("102proj", ((TreeView) first.getControl("orgtree")).getTreeState().getFocusNodeId());
    }

    @ParameterizedTest
    @ValueSource(strings = {PM, EXT})
    void theSameSearchAfterARebindQueriesAgain(String form) {
        FormView view = open(form);
        FormRuntime.search(view, "treesearchap", "Project");
        FormRuntime.fire(view, pl -> pl.afterBindData(new EventObject(view))); // the host binds the data again
        FormRuntime.search(view, "treesearchap", "Project");
        // After the rebind the same text must be searched afresh; any message, such as the
        // not-found tip, fails the test with the messages listed.
        assertTrue(view.messages.isEmpty(), view.messages.toString());
    }

    @ParameterizedTest
    @ValueSource(strings = {PM, EXT})
    void searchFindsAnOrgWhoseStructureRowIdIsNotItsOrgId(String form) {
        // Structure row 1603 points at org 3 under parent 1, so a match must focus the org id 3,
        // not the row id.
        MemoryStore.seed("bos_org", JSON.parseObject("{\"id\":3,\"number\":\"LAB\",\"name\":\"Test Lab\","
            + "\"orgpattern\":\"2\",\"enable\":\"1\",\"status\":\"C\"}"));
        MemoryStore.seed("bos_org_structure", JSON.parseObject("{\"id\":1603,\"view\":15,\"org\":3,\"parent\":1,"
            + "\"isleaf\":true,\"longnumber\":\"HQ!LAB\",\"status\":\"C\",\"enable\":\"1\",\"isfreeze\":\"0\"}"));
        FormView view = open(form);
        FormRuntime.search(view, "treesearchap", "Lab");
        assertEquals("3", ((TreeView) view.getControl("orgtree")).getTreeState().getFocusNodeId());
    }

    @Test
    void rejectedProjectDatesLeaveTheTasksAsTheyAre() {
        FormView view = open(PM, "101proj");
        FormRuntime.setValue(view, "year", -1, 2027);
        // The range runs past the end of the valid period on 2027-12-31.
        clickDates(view, "2", "2027-12-31", "2028-01-03");
        answerTip(view, "1");

        // With tasks present the period is checked only after the tip is answered, and the whole
        // range is refused.
        assertEquals("tip: 不能标注当前组织设置的有效期间之外的日历。", view.messages.get(view.messages.size() - 1));
        assertNull(dateType(501L, "2027-12-31"));
        assertEquals("2027-01-15", day(task(3013L), "planendtime")); // not rescheduled
    }

    @Test
    void dateClickWithoutModifyPermissionIsRefusedBeforeTheCalendarCheck() {
        // User 2 in org 2, who holds no grant on org 1's projects.
        RequestContext.get().setCurrUserId(2L);
        RequestContext.get().setOrgId(2L);
        FormView view = FormRuntime.open(PM, null);
        // The first click comes before any node is chosen.
        clickDates(view, "2", "2026-12-15");
        FormRuntime.treeNode(view, "orgtree", "101proj"); // a project of org 1, where user 2 holds no grant
        clickDates(view, "2", "2026-12-15");
        // Both clicks give one message each, and the first is the permission tip rather than the
        // missing-calendar message, so permission is checked first.
        assertEquals(2, view.messages.size());
        assertEquals("tip: 您没有设置该组织或项目工作日历的权限。", view.messages.get(0));
        assertTrue(view.shownForms.isEmpty());
    }
}
