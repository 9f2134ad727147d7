/*
 * Tests the assigned task form and list in the in-memory host. Records are changed in MemoryStore,
 * forms and lists are opened with FormRuntime and ListRuntime, and each test then checks model
 * values, shown forms, tips, downloads or the ids of the visible rows. A change made with put or
 * RequestContext only reaches views opened after it in the same test, so each test sets its data
 * before opening the view it checks. The copy tests answer the change-calendar tip through its
 * close callback and check whether the duration or the planned end was recomputed.
 */
package kd.pmgt.pmpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormRuntime;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListRuntime;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ConfigurationUtil;
import kd.pmgt.pmpt.formplugin.PmAssignTaskListPlugin;

/** The assigned task edit form and the assigned task list. */
class AssignTaskJobsTest extends HostTest {

    private static final String FORM = "pmpt_assigntask";

    /**
     * Edits the stored pmpt_task record in place. Only views opened after the call see the new
     * value, and an id without a record ends in a NullPointerException.
     */
    private static void put(long id, String field, Object value) {
        MemoryStore.find("pmpt_task", id).set(field, value);
    }

    /**
     * Returns the primary keys of the list's rows in display order, so each assertion checks both
     * which rows are shown and their order.
     */
    private static List<Object> ids(ListView list) {
        return list.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /**
     * Opens a new assigned task bill as a copy of parent by passing the iscopy and parentBillId
     * custom parameters. The copy tests use it to trigger the check of the stored duration.
     */
    private static FormView copyOf(long parent) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(FORM);
        p.setCustomParam("iscopy", Boolean.TRUE);
        p.setCustomParam("parentBillId", parent);
        return FormRuntime.open(p);
    }

    /**
     * Formats a date field as yyyy-MM-dd so it can be compared as text. A null value would make
     * format throw, and the callers only read planned dates the test expects to be set.
     */
    private static String date(FormView view, String field) {
        return new java.text.SimpleDateFormat("yyyy-MM-dd").format(view.getModel().getValue(field));
    }

    /**
     * Tests compare the result with compareTo rather than equals, so a scale difference such as 5
     * against 5.00 does not fail an assertion.
     */
    private static BigDecimal duration(FormView view) {
        return (BigDecimal) view.getModel().getValue("absoluteduration");
    }

    @Test
    void pickersAreNarrowedToTheOrgRanges() {
        FormView view = FormRuntime.open(FORM, 802L);
        ListShowParameter person = FormRuntime.f7(view, "responsibleperson", -1);
        assertEquals(3, person.getF7Style());
        assertEquals("[entryentity.dpt.id in [1, 2]]", person.getListFilterParameter().getQFilters().toString());
        ListShowParameter dept = FormRuntime.f7(view, "multicooperationdept", -1);
        assertEquals("[id in [1]]", dept.getListFilterParameter().getQFilters().toString());
        assertTrue(dept.isF7ClickByFilter());
        // a user with no org range and no department: both pickers stay unfiltered
        RequestContext.get().setCurrUserId(99L);
        assertTrue(FormRuntime.f7(view, "assigner", -1).getListFilterParameter().getQFilters().isEmpty());
        ListShowParameter all = FormRuntime.f7(view, "responsibledept", -1);
        assertTrue(all.getListFilterParameter().getQFilters().isEmpty());
        assertFalse(all.isF7ClickByFilter());
    }

    @Test
    void datesKeepTheDurationAndOnlyWarn() {
        FormView view = FormRuntime.open(FORM, 802L);
        // default draft: the applying org becomes the current org
        assertEquals(1L, ((DynamicObject) view.getModel().getValue("creatororg")).getPkValue());
        // a new bill: the creator (current user) gives the main org
        assertEquals(2L, ((DynamicObject) FormRuntime.open(FORM, null).getModel().getValue("mainorgofuser")).getPkValue());
        // Setting the end recounts absoluteduration from the start already on the bill; an end of
        // 2026-12-22 gives 7.
        FormRuntime.setValue(view, "planendtime", 0, "2026-12-22");
        assertEquals(0, new BigDecimal(7).compareTo(duration(view)));
        // A start later than the end only raises a tip, and the next assertion shows the value is
        // still taken.
        FormRuntime.setValue(view, "planstarttime", 0, "2026-12-28");
        assertEquals("tip: 开始时间不能晚于完成时间。", view.messages.get(0));
        assertEquals("2026-12-28", date(view, "planstarttime"));
        // The same holds the other way round: an end earlier than the start gives a tip but is
        // kept.
        FormRuntime.setValue(view, "planendtime", 0, "2026-12-11");
        assertEquals("tip: 完成时间不能早于开始时间。", view.messages.get(1));
        // Once the start 2026-12-07 is before the end 2026-12-11 again, the duration is recounted
        // to 5, counting both the start day and the end day.
        FormRuntime.setValue(view, "planstarttime", 0, "2026-12-07");
        assertEquals(0, new BigDecimal(5).compareTo(duration(view)));
        // without the creating org nothing is computed
        FormRuntime.setValue(view, "createorg", 0, null);
        FormRuntime.setValue(view, "planendtime", 0, "2026-12-18");
        assertEquals("tip: 请选择要创建的部门。", view.messages.get(2));
        assertEquals(0, new BigDecimal(5).compareTo(duration(view)));
    }

    @Test
    void draftWithABlankStatusGetsTheDraftDefaults() {
        put(802L, "billstatus", ""); // a stored draft of creating org 2 whose status is empty
        FormView view = FormRuntime.open(FORM, 802L);
        // On open, the blank status is replaced by A, and creatororg takes the current org 1, as
        // it does for the default draft.
        assertEquals("A", view.getModel().getValue("billstatus"));
        assertEquals(1L, ((DynamicObject) view.getModel().getValue("creatororg")).getPkValue());
    }

    @Test
    void copyWithAStaleDurationAsksAndTheAnswerReschedules() {
        assertTrue(copyOf(801L).shownForms.isEmpty()); // 8 work days between its dates, as stored; takes AT-0003
        // The stored duration of 6 no longer matches the 8 work days between the dates, so the
        // next copy opens the change-calendar tip.
        put(801L, "absoluteduration", 6);
        FormView keepDuration = copyOf(801L);
        // Each copy takes the next number: AT-0003 for the first copy above, then AT-0004.
        assertEquals("AT-0004", keepDuration.getModel().getValue("number"));
        FormShowParameter prompt = keepDuration.shownForms.get(0);
        assertEquals("pmpt_changecalendartips", prompt.getFormId());
        assertEquals("closesetcalendartip", prompt.getCloseCallBack().getActionId());
        // Answer 1 keeps the duration of 6 and moves the planned end to 2026-12-08.
        FormRuntime.close(keepDuration, "closesetcalendartip", "1");
        assertEquals("2026-12-08", date(keepDuration, "planendtime"));

        FormView keepEnd = copyOf(801L);
        // An answer that begins with 2 keeps the planned end at 2026-12-10 and recounts the
        // duration to the 8 work days between the dates. The trailing array is passed exactly as
        // written.
        FormRuntime.close(keepEnd, "closesetcalendartip", "2[\"2026-12-03\"]");
        assertEquals(0, new BigDecimal(8).compareTo(duration(keepEnd)));
        assertEquals("2026-12-10", date(keepEnd, "planendtime"));

        put(801L, "percent", 100); // a finished task keeps its dates and duration
        FormView done = copyOf(801L);
        // Both answers are tried on the finished copy, and neither one changes the end or the
        // stale duration of 6.
        FormRuntime.close(done, "closesetcalendartip", "1");
        FormRuntime.close(done, "closesetcalendartip", "2");
        assertEquals("2026-12-10", date(done, "planendtime"));
        assertEquals(0, new BigDecimal(6).compareTo(duration(done)));
    }

    @Test
    void copyAnswerUsesTheCalendarOfTheCreatingOrg() {
        // 802 has no project and creating org 2, whose calendar has 2026-12-16 off; the applying org is org 1
        MemoryStore.seed("pmpt_projworkcalendarset", JSON.parseObject("{'id':503,'org':2,'version':'v1',"
            + "'startvaliddate':'2026-01-01','endvaliddate':'2027-12-31','dateentry':[{'workdate':'2026-12-16','datetype':'2'}]}"));
        FormView keepDuration = copyOf(802L);
        // Keeping the duration on org 2's calendar, where 2026-12-16 is a day off, pushes the end
        // out to 2026-12-21.
        FormRuntime.close(keepDuration, "closesetcalendartip", "1");
        assertEquals("2026-12-21", date(keepDuration, "planendtime"));
        FormView keepEnd = copyOf(802L);
        // Keeping the end recounts the duration on that same calendar, which gives 4.
        FormRuntime.close(keepEnd, "closesetcalendartip", "2");
        assertEquals(0, new BigDecimal(4).compareTo(duration(keepEnd)));
    }

    @Test
    void templateLinkDownloadsTheTemplateOfTheAttachType() {
        FormView view = FormRuntime.open(FORM, 801L);
        // The link on row 0 downloads one file, and its url is recorded in view.downloads.
        FormRuntime.link(view, "templatefile", 0);
        assertEquals(List.of("/files/design-template.docx"), view.downloads);
        // Changing the attachment type also fills the result name with the new type's name.
        FormRuntime.setValue(view, "attachtype", 0, 242L);
        assertEquals("Site photos", view.getModel().getValue("resultname", 0));
        // The new type has no template file, so the second click adds no download and shows the
        // tip instead.
        FormRuntime.link(view, "templatefile", 0);
        assertEquals(1, view.downloads.size());
        assertEquals("tip: 当前成果类型没有模板文件。", view.messages.get(0));
    }

    @Test
    void listShowsAssignedTasksWithTheirDeviation() {
        ListView list = ListRuntime.openList(FORM);
        assertEquals(List.of(801L, 802L), ids(list)); // 803 and the plan tasks come from other sources
        // The list shows a positive deviation for 801 while the stored task still has zero, so the
        // value is computed for display and not saved.
        assertTrue(list.getRows().get(0).getBigDecimal("realtimedeviation").signum() > 0);
        assertEquals(0, MemoryStore.find("pmpt_task", 801L).getBigDecimal("realtimedeviation").signum());
        // After the load, the page cache holds the shown ids as a JSON array, and firstLoad reads
        // false.
        assertEquals("[801,802]", list.getPageCache().get("taskIds"));
        assertEquals("false", list.getPageCache().get("firstLoad"));

        put(801L, "completionstatus", "2");
        ListShowParameter p = new ListShowParameter();
        p.setFormId(FORM);
        // The completionstatus custom parameter limits the list to tasks with that status; 801 was
        // set to 2 just above.
        p.setCustomParam("completionstatus", "2");
        assertEquals(List.of(801L), ids(ListRuntime.openList(p)));
    }

    @Test
    void creatorAndNoColourFiltersAreRewritten() {
        ListView list = ListRuntime.openList(FORM);
        // Each creatorfilter choice, 1 or 2, leaves a different single bill.
        ListRuntime.searchClick(list, Map.of("creatorfilter", "1"));
        assertEquals(List.of(801L), ids(list));
        ListRuntime.searchClick(list, Map.of("creatorfilter", "2"));
        assertEquals(List.of(802L), ids(list));
        // With a blank creator choice and the colours nocolor and red, only 801 is left. After 802
        // is stored with riskcolor nocolor, it alone matches the nocolor choice.
        ListRuntime.searchClick(list, Map.of("creatorfilter", "", "riskcolor", List.of("nocolor", "red")));
        assertEquals(List.of(801L), ids(list));
        put(802L, "riskcolor", "nocolor");
        ListRuntime.searchClick(list, Map.of("riskcolor", List.of("nocolor")));
        assertEquals(List.of(802L), ids(list));
    }

    @Test
    void orQueryTakesTheCreatorFlagOutOfTheCombinedFilter() {
        put(801L, "riskcolor", "nocolor");
        put(802L, "riskcolor", "nocolor");
        // The or-query switch is turned on for this test only and is reset in finally, so later
        // tests run without it.
        ConfigurationUtil.set("orquery.enable", "true");
        try {
            ListView list = ListRuntime.openList(FORM);
            // Both bills are nocolor here, so only creator choice 2 tells them apart.
            ListRuntime.searchClick(list, Map.of("creatorfilter", "2", "riskcolor", List.of("nocolor")));
            assertEquals(List.of(802L), ids(list));
        } finally {
            ConfigurationUtil.set("orquery.enable", null);
        }
    }

    @Test
    void orQueryWithOnlyTheCreatorChoiceHandsNoNullFilter() {
        // the panel's combined filter holds only the creator choice
        List<QFilter> filters = new ArrayList<>(List.of(new QFilter("creatorfilter", "=", "2")));
        // getOrQueryFilters returns the creator choice and removes its filter, leaving the list
        // empty rather than holding a null entry.
        assertEquals("2", new PmAssignTaskListPlugin().getOrQueryFilters(filters, "0"));
        assertTrue(filters.isEmpty());
    }

    @Test
    void ordinaryUsersSeeTheirDepartmentsOrPermittedProjects() {
        put(802L, "mainorgofuser", 1); // no project and an org outside user 1's department
        put(801L, "mainorgofuser", 1); // still visible through project 101
        assertEquals(List.of(801L), ids(ListRuntime.openList(FORM)));
        // After 801 is linked to 802 through relationtask, the super user's list shows only 802.
        put(801L, "relationtask", 802L);
        RequestContext.get().setCurrUserId(3L); // super user: no org or project limit
        assertEquals(List.of(802L), ids(ListRuntime.openList(FORM)));
    }

    @Test
    void nameOfACheckedTaskOpensItsReportReadOnly() {
        ListView list = ListRuntime.openList(FORM);
        // The first row is 801, a checked task, so its name opens the report form read-only in a
        // new main tab, with the id passed as text.
        ListRuntime.hyperLink(list, "name", 0);
        FormShowParameter report = list.shownForms.get(0);
        assertEquals("pmpt_reporttaskview", report.getFormId());
        assertEquals("801", report.getPkId());
        assertEquals(OperationStatus.VIEW, report.getStatus());
        assertEquals("MainNewTabPage", report.getOpenStyle().getShowType().name());
        ListRuntime.hyperLink(list, "name", 1); // 802 is a draft: the bill opens as usual
        // The name link of draft 802 and the billno link of 801 both open the bill form itself;
        // the draft opens in edit status.
        ListRuntime.hyperLink(list, "billno", 0);
        assertEquals(List.of(FORM, FORM), list.shownForms.subList(1, 3).stream().map(FormShowParameter::getFormId)
            .collect(Collectors.toList()));
        assertEquals(OperationStatus.EDIT, list.shownForms.get(1).getStatus());
    }
}
