/*
 * Checks the weekly work hours form and the work hour bill list against records seeded into the
 * in-memory store. The task and hours helpers seed pmpt_task and pmpt_workhours rows. The form is
 * opened through FormRuntime and driven by button clicks, and the assertions read its page cache,
 * entry rows, grid column properties and control metadata. The bill list tests open the list
 * through ListRuntime, send search filters built by owner, and compare the loaded rows, order and
 * filters. Every result depends on the current user held by RequestContext, which two tests switch
 * to user 3 or user 2.
 */
package kd.pmgt.pmpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormRuntime;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.login.utils.DateUtils;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListRuntime;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.pmgt.pmbs.common.utils.DateUtil;

/** The weekly work hours grid, the work hour bill list and the reset of the grid's column colours. */
class WorkHoursJobsTest extends HostTest {
    /**
     * Computed once when the class loads, so every day offset in the tests counts from the Monday
     * of the week the run started in.
     */
    private static final Date MONDAY = DateUtil.getThisWeekMonday(DateUtil.getCurrentDate());

    /**
     * Short-date text of MONDAY plus the offset in days: 0 is Monday, 6 is Sunday, -3 is the
     * previous week's Friday and -7 is the previous Monday.
     */
    private static String day(int offset) {
        return DateUtil.formatShortDate(DateUtils.addDays(MONDAY, offset));
    }

    /**
     * Seeds a task with status C and plan type 213. The cooperator list is written only when coop
     * is given, so a null coop leaves the field out instead of storing an empty list.
     */
    private static void task(long id, Object project, Object responsible, Object coop, boolean latest, Object relation) {
        Map<String, Object> row = new HashMap<>();
        row.put("id", id);
        row.put("name", "T" + id);
        row.put("project", project);
        row.put("responsibleperson", responsible);
        if (coop != null) {
            row.put("multicooperationperson", List.of(coop));
        }
        row.put("islatest", latest);
        row.put("relationtask", relation);
        row.put("status", "C");
        row.put("belongplantype", 213);
        MemoryStore.seed("pmpt_task", row);
    }

    /**
     * Seeds a work hour bill of owner 1 on project 102 and department 1. The workdate may be null,
     * and every bill gets the same create time.
     */
    private static void hours(long id, long task, String workdate, int actual, int effective) {
        Map<String, Object> row = new HashMap<>();
        row.put("id", id);
        row.put("billno", "T-" + id);
        row.put("owner", 1);
        row.put("project", 102);
        row.put("depart", 1);
        row.put("task", task);
        row.put("workdate", workdate);
        row.put("actualhours", actual);
        row.put("effectivehours", effective);
        row.put("createtime", "2026-12-20 10:00:00");
        MemoryStore.seed("pmpt_workhours", row);
    }

    /**
     * Ids of the tasks on the form's entry rows, in row order.
     */
    private static List<Long> taskIds(FormView view) {
        return view.getModel().getEntryEntity("entryentity").stream()
            .map(r -> r.getDynamicObject("task").getLong("id")).collect(Collectors.toList());
    }

    /**
     * First entry row of the given task, or null when the task is not listed.
     */
    private static DynamicObject row(FormView view, long task) {
        return view.getModel().getEntryEntity("entryentity").stream()
            .filter(r -> r.getDynamicObject("task").getLong("id") == task).findFirst().orElse(null);
    }

    /**
     * Reads a day cell as a whole number. A null amount counts as 0, and intValue drops any
     * fraction.
     */
    private static int num(DynamicObject row, String field) {
        BigDecimal v = row.getBigDecimal(field);
        return v == null ? 0 : v.intValue();
    }

    /**
     * Keys of the grid columns whose property map holds a non-null "bc" value; a column whose key
     * is present but set to null does not count.
     */
    private static List<String> coloured(FormView view) {
        EntryGrid grid = view.getControl("entryentity");
        return grid.getColumnProperties().entrySet().stream().filter(e -> e.getValue().get("bc") != null)
            .map(Map.Entry::getKey).collect(Collectors.toList());
    }

    @Test
    void gridShowsEachTasksHoursOfTheCachedWeek() {
        // The responsible person is 2 and user 1 is the cooperator, so the row is listed for the
        // default user 1.
        task(9801, 102, 2, 1, true, null);
        hours(9901, 9801, day(0), 8, 7);
        hours(9902, 9801, day(1), 3, 2);
        hours(9903, 9801, day(1), 2, 2);
        hours(9904, 9801, null, 5, 5); // no work date: left out
        hours(9905, 9801, day(-3), 6, 4); // last week's Friday
        FormView view = FormRuntime.open("pmpt_workhourslist", null);

        // The form opens on this week, caches it as week "2", and takes Monday and Sunday as the
        // bounds.
        assertEquals("2", view.getPageCache().get("week"));
        assertEquals(day(0), view.getPageCache().get("WEEKFIRSTDAY"));
        assertEquals(day(6), view.getPageCache().get("WEEKLASTDAY"));
        assertEquals(day(0), DateUtil.formatShortDate((Date) view.getModel().getValue("workhoursstarttime")));
        DynamicObject r = row(view, 9801);
        assertEquals(8, num(r, "day_1_actual"));
        assertEquals(7, num(r, "day_1_effective"));
        // Tuesday sums the two bills dated day(1): actual 3 + 2 = 5 and effective 2 + 2 = 4.
        assertEquals(5, num(r, "day_2_actual"));
        assertEquals(4, num(r, "day_2_effective"));
        // No bill falls on this week's Friday, so num reads the cell as 0.
        assertEquals(0, num(r, "day_5_actual"));
        assertEquals("themeColor", view.controlMetadata.get("buttonthisweek").get("bc"));

        // Moving to last week caches week "1". Friday bill 9905 then fills day_5, and Monday's
        // bill 9901 drops out of day_1.
        FormRuntime.click(view, "buttonlastweek");
        assertEquals("1", view.getPageCache().get("week"));
        assertEquals(day(-7), view.getPageCache().get("WEEKFIRSTDAY"));
        r = row(view, 9801);
        assertEquals(0, num(r, "day_1_actual"));
        assertEquals(6, num(r, "day_5_actual"));
        assertEquals(4, num(r, "day_5_effective"));
        // The chosen week button takes the theme colour and this week's button turns grey.
        assertEquals("themeColor", view.controlMetadata.get("buttonlastweek").get("bc"));
        assertEquals("#e5e5e5", view.controlMetadata.get("buttonthisweek").get("bc"));
    }

    @Test
    void taskRowsFollowTheUserTheFixedConditionsAndTheMasterPlanProject() {
        task(9801, 102, 2, 1, true, null); // user 1 cooperates
        task(9802, 102, 1, null, false, null); // not the latest version
        task(9803, 102, 1, null, true, 3013); // a relation task
        task(9804, null, 1, null, true, null); // no project
        List<Long> ids = taskIds(FormRuntime.open("pmpt_workhourslist", null));
        // 9801 is listed through its cooperator, and 9804 is listed even though it has no project.
        assertTrue(ids.containsAll(List.of(3013L, 9801L, 9804L)));
        assertFalse(ids.contains(9802L) || ids.contains(9803L));
        assertFalse(ids.contains(802L)); // status A
        assertFalse(ids.contains(3011L)); // another user's task

        // As user 3, the list also holds 3011, which user 1 does not see.
        RequestContext.get().setCurrUserId(3L); // super user: everybody's tasks
        assertTrue(taskIds(FormRuntime.open("pmpt_workhourslist", null)).containsAll(List.of(3011L, 3013L, 9801L)));

        RequestContext.get().setCurrUserId(1L);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("pmpt_workhourslist");
        // With source masterplan and project 102, only 9801 remains: 9804 drops out for having no
        // project, and 3013 drops out as well.
        p.setCustomParam("source", "masterplan");
        p.setCustomParam("project", 102L);
        assertEquals(List.of(9801L), taskIds(FormRuntime.open(p)));
        p.setCustomParam("source", "menu"); // other sources keep every project
        assertTrue(taskIds(FormRuntime.open(p)).containsAll(List.of(3013L, 9801L, 9804L)));
    }

    @Test
    void weekButtonsClearTheDayColumnColoursOnlyForLastAndNextWeek() {
        FormView view = FormRuntime.open("pmpt_workhourslist", null);
        assertEquals(2, coloured(view).size()); // today's actual and effective columns

        FormRuntime.click(view, "buttonlastweek");
        EntryGrid grid = view.getControl("entryentity");
        // After last week, every actual column still holds the bc key and every effective column's
        // bc is null, so neither kind counts as coloured.
        for (int i = 1; i <= 7; i++) {
            assertTrue(grid.getColumnProperties().get("day_" + i + "_actual").containsKey("bc"));
            assertNull(grid.getColumnProperties().get("day_" + i + "_effective").get("bc"));
        }
        assertTrue(coloured(view).isEmpty());

        FormRuntime.click(view, "buttonthisweek");
        FormRuntime.click(view, "buttonrefresh"); // week 2: the colour stays
        assertEquals(2, coloured(view).size());

        // Next week clears the colours in the same way as last week.
        FormRuntime.click(view, "buttonnextweek");
        assertTrue(coloured(view).isEmpty());
    }

    private static List<Long> ids(ListView view) {
        return view.getRows().stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Keeps only ids 1501 to 1505, in list order, so the assertions ignore any other bills the
     * list holds.
     */
    private static List<Long> example(ListView view) {
        return ids(view).stream().filter(id -> id >= 1501L && id <= 1505L).collect(Collectors.toList());
    }

    /**
     * Owner id of a stored bill, read through its owner reference.
     */
    private static long ownerOf(long id) {
        return MemoryStore.find("pmpt_workhours", id).getDynamicObject("owner").getLong("id");
    }

    /**
     * Search arguments with one customfilter row on owner.id, followed by one row with the value x
     * for each named field, in that order.
     */
    private static Map<String, Object> owner(Object value, String... moreFields) {
        List<Map<String, Object>> rows = new java.util.ArrayList<>();
        rows.add(Map.of("FieldName", List.of("owner.id"), "Value", List.of(value)));
        for (String f : moreFields) {
            rows.add(Map.of("FieldName", List.of(f), "Value", List.of("x")));
        }
        return Map.of("customfilter", rows);
    }

    @Test
    void billListOwnerCacheDrivesTheConditionsNewestFirst() {
        ListView view = ListRuntime.openList("pmpt_workhours");
        assertEquals("103", view.getPageCache().get("pagecache_owner"));
        assertEquals("1", view.commonFilterColumns.get(view.commonFilterColumns.size() - 1).getDefaultValue());
        // The order of own bills follows the loaded order checked below: create time first, then
        // bill number, both descending.
        assertEquals(List.of(1502L, 1501L, 1504L), example(view)); // the owner column's default: own bills
        assertTrue(ids(view).stream().allMatch(id -> ownerOf(id) == 1L));
        assertEquals("createtime desc,billno desc", view.getLoadedOrderBy());

        // blank owner: the managed project 101 / department 2 bills and the own ones, newest first
        ListRuntime.searchClick(view, owner(""));
        // A blank owner value removes the cached owner instead of storing an empty string.
        assertNull(view.getPageCache().get("pagecache_owner"));
        assertEquals(List.of(1505L, 1503L, 1502L, 1501L, 1504L), example(view));

        // the last owner.id row counts; other fields are passed over
        ListRuntime.searchClick(view, owner("2", "billno"));
        assertEquals("2", view.getPageCache().get("pagecache_owner"));
        // A search without customfilter rows leaves the cached owner as it was.
        ListRuntime.searchClick(view, Map.of("filter", List.of()));
        assertEquals("2", view.getPageCache().get("pagecache_owner")); // no custom rows: kept

        // 104: the manager conditions without the own-bill one
        ListRuntime.searchClick(view, owner("104"));
        // Picks the loaded filter on project.id; orElseThrow fails the test if the 104 search
        // loads no such filter.
        QFilter managed = view.getLoadedFilters().stream().filter(f -> "project.id".equals(f.getProperty()))
            .findFirst().orElseThrow();
        assertTrue(managed.test(MemoryStore.find("pmpt_workhours", 1503L)));
        // A bill of owner 1 on project 999 does not pass this filter, so the filter limits by
        // project and not by owner.
        Map<String, Object> foreign = new HashMap<>(Map.of("id", 9907, "owner", 1, "project", 999, "depart", 1));
        MemoryStore.seed("pmpt_workhours", foreign);
        assertFalse(managed.test(MemoryStore.find("pmpt_workhours", 9907L)));
    }

    @Test
    void userManagingNothingSeesOnlyOwnBills() {
        // User 2 searching with a blank owner still gets only their own bills, among them 1503 and
        // 1505.
        RequestContext.get().setCurrUserId(2L);
        ListView view = ListRuntime.openList("pmpt_workhours");
        ListRuntime.searchClick(view, owner(""));
        assertFalse(ids(view).isEmpty());
        assertTrue(ids(view).containsAll(List.of(1503L, 1505L)));
        assertTrue(ids(view).stream().allMatch(id -> ownerOf(id) == 2L));
    }
}
