/*
 * Tests the task report flow across three views: the taskreport operation on a task form, the
 * pmpt_reporttaskview list, and the pmpt_taskreport form. The current user set on RequestContext
 * before a view opens decides which report opens, which rows the list holds and which permissions
 * apply. User 3 gets the isSuper page-cache flag and more rows. List tests act through ListRuntime
 * searches, hyperlinks and selections, then check rows, page cache and recorded shown forms. Form
 * tests open the show parameters that those actions or taskreport produced.
 */
package kd.pmgt.pmpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormRuntime;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListRuntime;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;

/** The taskreport operation, the task report list and the progress report form. */
class TaskReportJobsTest extends HostTest {

    private static FormShowParameter taskReport(long taskId, long userId) {
        // The user is set before the task opens because the operation decides by the current user.
        // The helper fails the test if the operation is cancelled.
        RequestContext.get().setCurrUserId(userId);
        FormView task = FormRuntime.open("pmpt_task", taskId);
        assertTrue(FormRuntime.op(task, "taskreport"));
        return task.shownForms.get(task.shownForms.size() - 1);
    }

    private static List<Object> ids(ListView list) {
        return list.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    private static void put(String entity, long id, String field, Object value) {
        // This edits the live stored record in place without a save call, and the list and forms
        // opened afterwards see the change.
        MemoryStore.find(entity, id).set(field, value);
    }

    @Test
    void taskReportOpensThePendingReportOrANewOne() {
        // User 1 holds pending report 902 on task 3013, so the operation opens it for editing in a
        // main new tab.
        FormShowParameter edit = taskReport(3013L, 1L);
        assertEquals("pmpt_taskreport", edit.getFormId());
        assertEquals(OperationStatus.EDIT, edit.getStatus());
        assertEquals(902L, edit.getPkId());
        assertEquals(Boolean.TRUE, edit.getCustomParams().get("editreport"));
        assertEquals(1, edit.getCustomParams().get("person"));
        assertEquals("MainNewTabPage", edit.getOpenStyle().getShowType().name());
        // the cooperation person finds no pending report of its own type (902 is the responsible person's)
        FormShowParameter add = taskReport(3013L, 2L);
        assertEquals(OperationStatus.ADDNEW, add.getStatus());
        assertEquals(2, add.getCustomParams().get("person"));
        assertEquals(Boolean.TRUE, add.getCustomParams().get("addreport"));
        // A new report carries the task key, so the form can fill itself from that task.
        assertEquals(3013L, add.getCustomParams().get("taskId"));
    }

    @Test
    void taskReportIsCancelledUnderWorkflowAndForOtherUsers() {
        FormView inFlow = FormRuntime.open("pmpt_task", 801L);
        // Task 801 already has a report in workflow, so the operation is cancelled with a tip.
        assertFalse(FormRuntime.op(inFlow, "taskreport"));
        assertEquals("tip: 当前任务已有进度汇报进入审批流，请审批通过后再进行汇报。", inFlow.messages.get(0));
        FormView other = FormRuntime.open("pmpt_task", 3011L);
        assertFalse(FormRuntime.op(other, "taskreport"));
        assertEquals("message: 只有任务的责任人、协办人和共享人，才能汇报该任务。", other.messages.get(0));
        // Neither cancelled operation shows any form.
        assertTrue(inFlow.shownForms.isEmpty() && other.shownForms.isEmpty());
    }

    @Test
    void listKeepsTasksOfPublishedPlansAndAssignedOnes() {
        ListView list = ListRuntime.openList("pmpt_reporttaskview");
        // 3011-3013 sit in the unpublished plan 301, 802 is not audited
        assertEquals(List.of(801L, 803L), ids(list));
        // For an ordinary user isSuper stays unset, and projectitem caches the allowed projects.
        // The project F7 filter below is built from them.
        assertNull(list.getPageCache().get("isSuper"));
        assertEquals("[101,102]", list.getPageCache().get("projectitem"));
        ListShowParameter picker = ListRuntime.filterF7(list, "project.name");
        assertEquals("[id in [101, 102]]", picker.getListFilterParameter().getQFilters().toString());

        // After plan 301 is published, user 3 also sees its tasks. This includes 3012, whose end
        // date is cleared.
        put("pmpt_masterplan", 301L, "planstatus", "published");
        put("pmpt_task", 3012L, "planendtime", null); // an undated stage task is listed, never late
        RequestContext.get().setCurrUserId(3L);
        ListView superList = ListRuntime.openList("pmpt_reporttaskview");
        assertEquals(List.of(3011L, 3012L, 3013L, 801L, 803L), ids(superList));
        assertEquals("true", superList.getPageCache().get("isSuper"));
        assertNull(superList.getPageCache().get("projectitem"));
    }

    @Test
    void aPublishedPlanDoesNotShowTheTasksOfAnUnpublishedOne() {
        // 3012 moves to the published plan 302 and goes to user 1; 3011 and 3013 stay in the unpublished plan 301
        put("pmpt_masterplan", 302L, "planstatus", "published");
        put("pmpt_task", 3012L, "planid", 302L);
        put("pmpt_task", 3012L, "responsibleperson", 1L);
        put("pmpt_task", 3012L, "planendtime", new Date());
        // Only the moved 3012 joins the list. The tasks left in the unpublished plan 301 stay out.
        assertEquals(List.of(3012L, 801L, 803L), ids(ListRuntime.openList("pmpt_reporttaskview")));
    }

    @Test
    void eachSearchRebuildsTheRoleAndColourFilters() {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("pmpt_reporttaskview");
        p.setCustomParam("project", 101L);
        ListView list = ListRuntime.openList(p);
        // The project custom parameter becomes a common filter value in string form.
        assertEquals(List.of("101"), list.commonFilterValues.get("project.name"));
        // Logical option "1" leaves only 803.
        ListRuntime.searchClick(list, Map.of("logical", List.of("1")));
        assertEquals(List.of(803L), ids(list));
        // Clearing the logical option removes its restriction before the colour search, showing
        // each search rebuilds its filters.
        ListRuntime.searchClick(list, Map.of("logical", List.of()));
        ListRuntime.searchClick(list, Map.of("riskcolor", List.of("red", "nocolor")));
        assertEquals(List.of(801L, 803L), ids(list));
        // Since red plus nocolor gives both tasks and nocolor alone gives only 803, 801 matches
        // red.
        ListRuntime.searchClick(list, Map.of("riskcolor", List.of("nocolor")));
        assertEquals(List.of(803L), ids(list));
    }

    @Test
    void hyperlinksOpenTheLatestAuditedReportOrTheResolutionTab() {
        ListView list = ListRuntime.openList("pmpt_reporttaskview");
        ListRuntime.hyperLink(list, "percent", 0);
        FormShowParameter report = list.shownForms.get(0);
        // The percent link opens the latest audited report in view status. Its key is the string
        // "901" here.
        assertEquals("901", report.getPkId());
        assertEquals(OperationStatus.VIEW, report.getStatus());
        assertEquals(801L, report.getCustomParams().get("viewPercent"));
        ListRuntime.hyperLink(list, "percent", 1);
        // Task 803 has no report of its own, so the link only shows a message.
        assertEquals("message: 任务暂无汇报记录。", list.messages.get(0));
        // The meeting count link reopens the same list with the resolution tab active.
        ListRuntime.hyperLink(list, "meetassigncount", 0);
        FormShowParameter tab = list.shownForms.get(1);
        assertEquals("pmpt_reporttaskview", tab.getFormId());
        assertEquals("meetresolution", tab.getCustomParams().get("activedTab"));
        // a version without reports of its own shows the audited report of another version of its source task
        put("pmpt_task", 803L, "percent", new BigDecimal(40));
        put("pmpt_task", 803L, "sourcetask", 801L);
        put("pmpt_task", 801L, "sourcetask", 801L);
        // With 801 and 803 sharing source task 801, the link on 803 finds audited report 901. It
        // passes 803 as taskId.
        ListRuntime.hyperLink(list, "percent", 1);
        assertEquals("901", list.shownForms.get(2).getPkId());
        assertEquals(803L, list.shownForms.get(2).getCustomParams().get("taskId"));
    }

    @Test
    void batchMarkCompletedSkipsTasksInWorkflowAndAsksFirst() {
        ListView list = ListRuntime.openList("pmpt_reporttaskview");
        ListRuntime.select(list, 801L);
        // The only selected task has its report in workflow, so nothing is left to mark.
        assertFalse(FormRuntime.op(list, "plbzwc")); // 801's report is in workflow
        assertEquals("tip: 选中的任务均已完成或其进度汇报处于流程中，不允许再次批量标注完成。", list.messages.get(0));
        ListRuntime.select(list, 801L, 803L);
        assertTrue(FormRuntime.op(list, "plbzwc"));
        // The remaining key is cached for the confirm callback. The confirm text counts one bill
        // and lists its name.
        assertEquals("[803]", list.getPageCache().get("batchMarkTaskIds"));
        assertEquals("confirm[plbzwc]: 除掉已完成和其进度汇报处于流程中的任务，剩余共1张单据，确定要将选中单据批量标注完成吗？ (Survey site\r\n)", list.messages.get(1));
        FormRuntime.confirm(list, "plbzwc", MessageBoxResult.Yes);
        // After the confirm, 803 reaches 100 while the skipped 801 keeps 50. The list row is
        // refreshed to match.
        assertEquals(0, new BigDecimal(100).compareTo(MemoryStore.find("pmpt_task", 803L).getBigDecimal("percent")));
        assertEquals(0, new BigDecimal(50).compareTo(MemoryStore.find("pmpt_task", 801L).getBigDecimal("percent")));
        assertEquals(0, new BigDecimal(100).compareTo(list.getRows().get(1).getBigDecimal("percent")));

        RequestContext.get().setCurrUserId(2L); // user 2 lacks the batch permission on org 1
        ListView other = ListRuntime.openList("pmpt_reporttaskview");
        ListRuntime.select(other, 801L);
        assertFalse(FormRuntime.op(other, "plbzwc"));
        assertEquals("message: 您没有“批量标注完成”的权限。", other.messages.get(0));
    }

    @Test
    void szgxShowsTheUsersOfTheOrgRanges() {
        ListView list = ListRuntime.openList("pmpt_reporttaskview");
        FormRuntime.op(list, "szgx");
        // The user picker is limited by org ranges. All three users 1, 2 and 3 fall inside them,
        // and they are sorted because row order is not fixed.
        ListShowParameter users = (ListShowParameter) list.shownForms.get(0);
        assertEquals("bos_user", users.getBillFormId());
        assertEquals(List.of(1L, 2L, 3L), ListRuntime.openList(users).getRows().stream()
            .map(DynamicObject::getPkValue).sorted().collect(Collectors.toList()));
    }

    @Test
    void newReportFillsFromTheTaskAndLocksTheCooperationPerson() {
        FormShowParameter p = taskReport(803L, 1L);
        // The person is overridden to 2, the cooperation person, before the form opens.
        p.setCustomParam("person", 2);
        FormView form = FormRuntime.open(p);
        assertEquals(803L, ((DynamicObject) form.getModel().getValue("task")).getPkValue());
        // The achievement rows are seeded from the task's result documents in order.
        assertEquals(List.of("Survey report", "Site photos"), form.getModel().getEntryEntity("achieveentity").stream()
            .map(r -> r.getString("resultname")).collect(Collectors.toList()));
        assertEquals(Boolean.TRUE, form.visibility.get("advconap"));
        assertEquals(Boolean.FALSE, form.visibility.get("attachmentpanel"));
        // For the cooperation person, percent is disabled and not mandatory, and its client
        // metadata is not sent.
        assertEquals(Boolean.FALSE, form.enabled.get("percent"));
        assertFalse(((FieldEdit) form.getControl("percent")).isMustInput());
        assertEquals(Boolean.FALSE, form.visibility.get("assigntaskpanel"));
        assertFalse(form.controlMetadata.containsKey("percent"));
        FormRuntime.link(form, "templatefile", 0);
        assertEquals(List.of("/files/design-template.docx"), form.downloads);
        // A row whose result type has no template file gives a tip instead of a download.
        FormRuntime.link(form, "templatefile", 1);
        assertEquals("tip: 当前成果类型没有模板文件。", form.messages.get(form.messages.size() - 1));
        FormRuntime.f7(form, "project", -1);
        // The project F7 is filtered to the same projects 101 and 102 seen in the list.
        assertTrue(form.shownForms.get(0).toString().contains("id in [101, 102]"));

        // a general task shows the attachment panel; percent comes from its project status
        FormShowParameter q = new FormShowParameter();
        q.setFormId("pmpt_taskreport");
        q.setCustomParam("taskId", 3012L);
        q.setCustomParam("addreport", Boolean.TRUE);
        FormView general = FormRuntime.open(q);
        assertEquals(Boolean.TRUE, general.visibility.get("attachmentpanel"));
        // compareTo is used so the check ignores BigDecimal scale.
        BigDecimal statusPercent = MemoryStore.find("pmas_prostatus", 601L).getBigDecimal("statuspercent");
        assertEquals(0, statusPercent.compareTo((BigDecimal) general.getModel().getValue("percent")));
        assertTrue(general.getModel().getEntryEntity("achieveentity").isEmpty());
    }

    @Test
    void reportHistoryLinkReopensTheReportKeepingItsAttachments() {
        DynamicObject doc = MemoryStore.find("pmpt_task", 801L).getDynamicObjectCollection("taskresultdocentry").get(0);
        // Report 901's first achievement row is linked to the first result document of task 801.
        MemoryStore.find("pmpt_taskreport", 901L).getDynamicObjectCollection("achieveentity").get(0)
            .set("resultid", doc.getPkValue());
        ListView list = ListRuntime.openList("pmpt_reporttaskview");
        ListRuntime.hyperLink(list, "percent", 0);
        FormView view = FormRuntime.open(list.shownForms.get(0));
        // The percent field's metadata carries a minimum of "50".
        assertEquals(Map.of("min", "50"), view.controlMetadata.get("percent").get("item"));
        assertEquals(802L, ((DynamicObject) view.getModel().getValue("resolutiontask", 0)).getPkValue());
        assertEquals(801L, view.getModel().getValue("historytask", 0));
        // The result date link reopens report 901, with 801 passed as the hyper parameter.
        FormRuntime.link(view, "resultdate", 0);
        FormShowParameter hyper = view.shownForms.get(0);
        assertEquals(901L, hyper.getPkId());
        assertEquals(801L, hyper.getCustomParams().get("hyper"));
        FormView reopened = FormRuntime.open(hyper);
        DynamicObject row = reopened.getModel().getEntryEntity("achieveentity").get(0);
        // The reopened report keeps attachment 252 on its achievement row.
        assertEquals(252L, row.getDynamicObjectCollection("attachmentfield").get(0).getDynamicObject("fbasedataid")
            .getPkValue());
        // A report reopened through the hyper link hides the submit button.
        assertEquals(Boolean.FALSE, reopened.visibility.get("bar_submit"));
    }

    @Test
    void meetAttachTypeSetsTheMeetingTemplate() {
        FormView form = FormRuntime.open(taskReport(803L, 1L));
        FormRuntime.op(form, "newtaskresultdocentry");
        // Meeting result type 241 fills both the template file name and the result name on row 0.
        FormRuntime.setValue(form, "meetattachtype", 0, 241L);
        assertEquals("design-template.docx", form.getModel().getValue("meettemplatefile", 0));
        assertEquals("Design report", String.valueOf(form.getModel().getValue("resultname1", 0)));
        // The meeting template link downloads the same stored path as the result-type link.
        FormRuntime.link(form, "meettemplatefile", 0);
        assertEquals(List.of("/files/design-template.docx"), form.downloads);
    }
}
