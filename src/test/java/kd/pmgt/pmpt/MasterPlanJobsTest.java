/*
 * Exercises the master plan editor on plans 301 and 302 from the example data, checking how its
 * task rows are built, resynced, edited, imported and rated. Each test opens a plan through
 * FormRuntime and drives field edits, confirmations, list callbacks and operations. It then reads
 * the taskentity rows, the page cache, the shown forms and the view's messages. The helpers format
 * dates as yyyy-MM-dd and take the last shown form or the last message, so each assertion reads
 * the effect of the step just before it. Callbacks are answered by action id, so the dialog behind
 * an id must be triggered before the test closes it.
 */
package kd.pmgt.pmpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormRuntime;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListRuntime;
import kd.bos.orm.MemoryStore;

/** The master plan editor (PmMasterPlanEditPlugin on pmpt_masterplan). */
class MasterPlanJobsTest extends HostTest {

    private static List<DynamicObject> rows(FormView view) {
        // Rows come back in display order; their indexes are the row arguments passed to setValue,
        // selectRows and f7.
        return view.getModel().getEntryEntity("taskentity");
    }

    private static List<String> col(FormView view, String field) {
        // Reads every value as a string, so numeric columns such as percent compare as "50".
        return rows(view).stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }

    private static String day(Object date) {
        // Null-safe, so an unset date asserts as null.
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format((Date) date);
    }

    private static String last(List<String> messages) {
        return messages.get(messages.size() - 1);
    }

    private static FormShowParameter shown(FormView view) {
        return view.shownForms.get(view.shownForms.size() - 1);
    }

    private static String filters(ListShowParameter p) {
        // All filters joined as one string; the assertions match substrings such as "id in [101,
        // 102]".
        return p.getListFilterParameter().allFilters().toString();
    }

    @Test
    void changingTheProjectAsksThenRebuildsTheTasksOrPutsTheOldProjectBack() {
        FormView view = FormRuntime.open("pmpt_masterplan", 301L);
        // Until the confirmation is answered, the page cache holds the new project 102 and the old
        // project 101.
        FormRuntime.setValue(view, "project", 0, 102L);
        assertEquals("102", view.getPageCache().get("projectPk"));
        assertEquals("101", view.getPageCache().get("oldProject"));
        FormRuntime.confirm(view, "showProjectListCallBack", MessageBoxResult.Yes);
        // project 102 has no WBS: one row per project stage, the finished stage ends on the approval's audit date
        assertEquals(List.of("Proposal", "Construction"), col(view, "name"));
        assertEquals(List.of("PROPOSALSTAGE_S", "CONSTRUCTSTAGE_S"), col(view, "number"));
        assertEquals("2026-12-01", day(rows(view).get(0).getDate("realendtime")));
        assertEquals(100, rows(view).get(0).getInt("percent"));
        assertTrue(rows(view).get(1).getBoolean("isleaf"));
        // Answering the confirmation clears the pending project.
        assertNull(view.getPageCache().get("projectPk"));

        FormRuntime.setValue(view, "project", 0, 101L);
        // Answering No puts back the project that was current before this change, 102 with its two
        // rows, and clears oldProject.
        FormRuntime.confirm(view, "showProjectListCallBack", MessageBoxResult.No);
        assertEquals(102L, ((DynamicObject) view.getModel().getValue("project")).getPkValue());
        assertEquals(2, rows(view).size());
        assertNull(view.getPageCache().get("oldProject"));
    }

    @Test
    void newPlanTakesTheLevelOneWbsOfTheProjectPickedInTheApprovedProjectList() {
        FormView view = FormRuntime.open("pmpt_masterplan", null);
        // A new plan first shows the approved project list, limited to projects 101 and 102.
        assertTrue(filters((ListShowParameter) shown(view)).contains("id in [101, 102]"));
        FormRuntime.close(view, "switchProjectCallBack", ListRuntime.selectedRows("bd_project", 101L));
        // WBS 403 is level 2, so only 401 and 402; durations on calendar 501 (2027-01-13 is a holiday)
        assertEquals(List.of("WBS-01", "WBS-02"), col(view, "number"));
        assertEquals(List.of("5", "9"), col(view, "absoluteduration"));
        assertEquals(List.of("50", "0"), col(view, "percent"));
        assertTrue(rows(view).get(0).getBoolean("relatedwbs"));
        // The bill name is the project name followed directly by "Master plan", with no space
        // between them.
        assertEquals("Project AlphaMaster plan", view.getModel().getValue("billname"));
    }

    @Test
    void openingATempSavedPlanResyncsProgressAppendsWbsAndOffersTheCalendarDialog() {
        FormView view = FormRuntime.open("pmpt_masterplan", 301L);
        // WBS 401 schedule 50 (row had 30), stage 601 at 100 (row had 80), WBS 402 had no row
        assertEquals(List.of("50", "100", "10", "0"), col(view, "percent"));
        assertEquals("Site preparation", rows(view).get(3).getString("name"));
        // The first message names the WBS row that was appended.
        assertTrue(view.messages.get(0).contains("Site preparation"));
        // The change-calendar dialog is offered with the closesetcalendartip callback.
        assertEquals("closesetcalendartip", shown(view).getCloseCallBack().getActionId());

        // project 102 has no calendar of its own: the default calendar counts 5 days where the plan holds 4
        FormView beta = FormRuntime.open("pmpt_masterplan", 302L);
        assertEquals(1, rows(beta).size());
        assertEquals("pmpt_changecalendartips", shown(beta).getFormId());
        // Priority 1 keeps the stored duration, so the end is recomputed on the default calendar
        // to 2027-01-07.
        FormRuntime.close(beta, "closesetcalendartip", "1[\"2027-01-05\"]");
        assertEquals("2027-01-07", day(rows(beta).get(0).getDate("planendtime")));
        // Reopened so the second answer starts from the stored plan again; priority 2 keeps the
        // end and recounts the duration to 5.
        beta = FormRuntime.open("pmpt_masterplan", 302L);
        FormRuntime.close(beta, "closesetcalendartip", "2");
        assertEquals(5, rows(beta).get(0).getInt("absoluteduration"));
    }

    @Test
    void eachPickerIsNarrowedAsTheEditorFiltersIt() {
        FormView view = FormRuntime.open("pmpt_masterplan", 301L);
        String project = filters(FormRuntime.f7(view, "project", 0));
        // The project picker excludes the four listed statuses and projects 101 and 102.
        assertTrue(project.contains("prostatus not in [1004, 1005, 1006, 1007]") && project.contains("id not in [101, 102]"));
        FormRuntime.f7(view, "pretask", 2);
        // the default picker is cancelled; the task list shows the named leaf rows other than row 2
        assertEquals("[id in [3011, 3012, " + rows(view).get(3).getPkValue() + "]]", filters((ListShowParameter) shown(view)));
        assertEquals("showTaskF7", shown(view).getCloseCallBack().getActionId());
        // row 2: the responsible person's and the one cooperation person's departments; single select then
        assertEquals("[id in [2]]", filters(FormRuntime.f7(view, "responsibledept", 2)));
        assertFalse(FormRuntime.f7(view, "multicooperationdept", 2).isMultiSelect());
        // row 1 has no persons: the parents of the user's org range
        assertEquals("[id in [1]]", filters(FormRuntime.f7(view, "responsibledept", 1)));
        assertTrue(FormRuntime.f7(view, "multicooperationdept", 1).isMultiSelect());
        ListShowParameter person = FormRuntime.f7(view, "assigner", 2);
        assertEquals(3, person.getF7Style());
        assertTrue(filters(person).contains("id in [1, 2]"));
        assertTrue(filters(FormRuntime.f7(view, "specialtype", 2)).contains("plantype != 'mainplan'"));
    }

    @Test
    void pretaskPickerOnANewPlanSavesItFirst() {
        FormView view = FormRuntime.open("pmpt_masterplan", null);
        FormRuntime.close(view, "switchProjectCallBack", ListRuntime.selectedRows("bd_project", 101L));
        FormRuntime.f7(view, "pretask", 1);
        assertTrue(view.invokedOperations.contains("save"));
        assertTrue(view.getModel().getDataEntity().getDataEntityState().getFromDatabase());
    }

    @Test
    void pickedPretaskRecalculatesTheStartAndTaskImportResolvesPretaskNames() {
        FormView view = FormRuntime.open("pmpt_masterplan", 301L);
        // With start-to-start logic and task 3011 picked as pretask, row 2 starts with 3011 on
        // 2027-01-04 and ends on 2027-01-08.
        FormRuntime.setValue(view, "logical", 2, "SS");
        FormRuntime.close(view, "showTaskF7", ListRuntime.selectedRows("pmpt_task", 3011L));
        assertEquals("2027-01-04", day(rows(view).get(2).getDate("planstarttime")));
        assertEquals("2027-01-08", day(rows(view).get(2).getDate("planendtime")));

        FormRuntime.op(view, "importtask");
        // Import asks first, and Yes opens the import dialog shown last.
        FormRuntime.confirm(view, "importtask", MessageBoxResult.Yes);
        FormView dialog = FormRuntime.open(shown(view));
        // Three sheet rows; the third repeats the name Survey and is rejected.
        FormRuntime.setValue(dialog, "sheet", 0, "[[{\"columnKey\":\"name\",\"cellValue\":\"Survey\"},{\"columnKey\":\"pretask\",\"cellValue\":\"Parapets\"},"
            + "{\"columnKey\":\"planstarttime\",\"cellValue\":\"2027-01-18\"},{\"columnKey\":\"planendtime\",\"cellValue\":\"2027-01-19\"}],"
            + "[{\"columnKey\":\"name\",\"cellValue\":\"Report\"},{\"columnKey\":\"pretask\",\"cellValue\":\"Survey\"},"
            + "{\"columnKey\":\"relativeduration\",\"cellValue\":\"1\"},{\"columnKey\":\"absoluteduration\",\"cellValue\":\"3\"}],"
            + "[{\"columnKey\":\"name\",\"cellValue\":\"Survey\"}]]");
        FormRuntime.click(dialog, "btnok");
        // Only Survey and Report are added, taking the rows from 4 to 6, and the message refers to
        // the rejected row as 第4行.
        assertTrue(last(dialog.messages).contains("第4行"));
        assertEquals(6, rows(view).size());
        DynamicObject report = rows(view).get(5);
        // Report's pretask name is resolved to the Survey row added in the same import.
        assertEquals(rows(view).get(4).getPkValue(), report.getDynamicObject("pretask").getPkValue());
        // Survey keeps its dates (pretask is no task); Report: Survey ends 01-19, lag 1 gives 01-21, ends 01-25
        assertEquals("2027-01-21", day(report.getDate("planstarttime")));
        assertEquals("2027-01-25", day(report.getDate("planendtime")));
        assertTrue(view.invokedOperations.contains("save"));
    }

    @Test
    void taskImportIsRefusedWhileANonResultTaskHoldsResultDocuments() {
        FormView view = FormRuntime.open("pmpt_masterplan", 301L);
        // Row 0 gets transaction type 232, after which the import is refused.
        FormRuntime.setValue(view, "transactiontype", 0, List.of(232L));
        FormRuntime.op(view, "importtask");
        FormRuntime.confirm(view, "importtask", MessageBoxResult.Yes);
        FormView dialog = FormRuntime.open(shown(view));
        FormRuntime.setValue(dialog, "sheet", 0, "[[{\"columnKey\":\"name\",\"cellValue\":\"Survey\"}]]");
        FormRuntime.click(dialog, "btnok");
        assertEquals("error: 只有“业务类型”为“成果”的任务，才能上传“成果文档”的相关信息。", last(view.messages));
        // The refusal adds no rows: there are still 4.
        assertEquals(4, rows(view).size());
    }

    @Test
    void importedProjectTasksAndRelatedWbsFillTheRows() {
        FormView view = FormRuntime.open("pmpt_masterplan", 301L);
        // task 3013 belongs to a project of the plan project's group: its major type becomes row 0's special type
        FormRuntime.close(view, "importprojecttask", List.of(3013L, 801L));
        assertEquals(202L, rows(view).get(0).getDynamicObject("specialtype").getPkValue());
        assertTrue(view.invokedOperations.contains("save"));

        // Ticking relatedwbs opens a WBS picker whose callback id is relatedwbs.
        FormRuntime.setValue(view, "relatedwbs", 2, true);
        assertEquals("relatedwbs", shown(view).getCloseCallBack().getActionId());
        // Picking 403 and 404 fills row 2 from the first pick and appends a row for WBS-02-01 at
        // index 4.
        FormRuntime.close(view, "relatedwbs", ListRuntime.selectedRows("pmbs_wbs", 403L, 404L));
        assertEquals("Drawings", rows(view).get(2).getString("name"));
        assertEquals("WBS-02-01", rows(view).get(4).getString("number"));
        FormRuntime.setValue(view, "relatedwbs", 1, true);
        // WBS 402 is already linked to another row, so the pick is refused and row 1's flag is
        // reset.
        FormRuntime.close(view, "relatedwbs", ListRuntime.selectedRows("pmbs_wbs", 402L));
        assertEquals("tip: 已关联其他任务，请重新选择WBS。", last(view.messages));
        assertFalse(rows(view).get(1).getBoolean("relatedwbs"));
        FormRuntime.setValue(view, "relatedwbs", 1, true);
        // Closing the picker with no selection also resets the flag.
        FormRuntime.close(view, "relatedwbs", null);
        assertFalse(rows(view).get(1).getBoolean("relatedwbs"));
    }

    @Test
    void viewDetailDeleteAndDuplicateChecks() {
        FormView view = FormRuntime.open("pmpt_masterplan", 301L);
        FormRuntime.selectRows(view, "taskentity", 2);
        FormRuntime.op(view, "viewtaskdetail");
        // Row 2 is saved, so its detail opens in pmpt_reporttaskview; unsaved row 3 only gets a
        // tip.
        assertEquals("pmpt_reporttaskview", shown(view).getFormId());
        FormRuntime.selectRows(view, "taskentity", 3);
        FormRuntime.op(view, "viewtaskdetail");
        assertEquals("tip: 任务尚未保存。", last(view.messages));

        FormRuntime.setValue(view, "name", 2, "Design works");
        // The name duplicates row 0; the message counts rows from 1, so it names rows 3 and 1, and
        // the value is cleared.
        assertEquals("confirm[name]: 任务名称已存在。 (第3行和第1行的任务名称重复，请修改。)", last(view.messages));
        assertNull(rows(view).get(2).get("name"));
        // "wbs-01" is refused against row 0's "WBS-01", so number duplicates are caught regardless
        // of case, and the field is left as an empty string.
        FormRuntime.setValue(view, "number", 2, "wbs-01");
        assertEquals("", rows(view).get(2).getString("number"));
        assertTrue(last(view.messages).contains("wbs-01"));

        FormRuntime.selectRows(view, "taskentity", 1);
        // Row 1 is a stage row, so it cannot be deleted.
        assertFalse(FormRuntime.op(view, "deletetaskentry"));
        assertEquals("tip: 当前任务为立项阶段任务，不能删除。", last(view.messages));
        FormRuntime.selectRows(view, "taskentity", 2);
        // Adds a child under row 2. Deleting row 2 after the confirmation removes it together with
        // that child, taking the 5 rows down to 3.
        FormRuntime.op(view, "addsubtask");
        FormRuntime.selectRows(view, "taskentity", 2);
        FormRuntime.op(view, "deletetaskentry");
        FormRuntime.confirm(view, "deleteTaskConfirm", MessageBoxResult.Yes);
        assertEquals(List.of("WBS-01", "PROPOSALSTAGE_S", "WBS-02"), col(view, "number"));
    }

    @Test
    void upgradeDowngradeRollDatesUpAndAttachTypeFillsTheTemplate() {
        FormView view = FormRuntime.open("pmpt_masterplan", 301L);
        FormRuntime.selectRows(view, "taskentity", 2);
        // Downgrade is refused while row 2 has a pretask; once it is cleared, row 2 becomes a
        // child of row 1's task 3012.
        assertFalse(FormRuntime.op(view, "downgrade"));
        FormRuntime.setValue(view, "pretask", 2, null);
        FormRuntime.op(view, "downgrade");
        assertEquals(3012L, rows(view).get(2).getLong("pid"));
        FormRuntime.selectRows(view, "taskentity", 1);
        FormRuntime.op(view, "addsubtask");
        // Setting the new child's start to 2027-01-04 rolls stage row 1's start back to that date.
        FormRuntime.setValue(view, "planstarttime", 3, "2027-01-04");
        assertEquals("2027-01-04", day(rows(view).get(1).getDate("planstarttime")));
        FormRuntime.selectRows(view, "taskentity", 3);
        // Upgrading row 3 makes it a top-level row, with pid 0.
        FormRuntime.op(view, "upgrade");
        // the stage row spans its remaining child again
        assertEquals("2027-01-11", day(rows(view).get(1).getDate("planstarttime")));
        assertEquals(0L, rows(view).get(3).getLong("pid"));

        FormRuntime.selectRows(view, "taskentity", 0);
        FormRuntime.setValue(view, "attachtype", 0, 242L);
        // Attachment type 242 gives the row no template to download.
        FormRuntime.link(view, "templatefile", 0);
        assertTrue(view.downloads.isEmpty());
        FormRuntime.setValue(view, "attachtype", 0, 241L);
        // Type 241 fills the result name and gives the link a file to download.
        assertEquals("Design report", view.getModel().getValue("resultname", 0));
        FormRuntime.link(view, "templatefile", 0);
        assertEquals(1, view.downloads.size());
    }

    @Test
    void aCheckedPlanIsNotResyncedAndOnlyWarnsAboutTheChangedCalendar() {
        // Marking the plan checked skips the resync: percents stay 30, 80 and 10 with no appended
        // row and no dialog.
        MemoryStore.find("pmpt_masterplan", 301L).set("billstatus", "C");
        FormView view = FormRuntime.open("pmpt_masterplan", 301L);
        assertEquals(List.of("30", "80", "10"), col(view, "percent"));
        assertTrue(view.shownForms.isEmpty());
        assertEquals(List.of("tip: 日历有调整，请调整计划，以便按最新日历计算。"), view.messages);
    }

    @Test
    void savingRatesFinishedWbsAndStageRowsOnTimeOrOverdue() {
        // Major type 201 is moved off the main plan and 209 is seeded as the only main-plan type.
        MemoryStore.find("pmpt_majortype", 201L).set("plantype", "deptplan");
        MemoryStore.seed("pmpt_majortype", Map.of("id", 209L, "number", "MAIN", "plantype", "mainplan"));
        FormView view = FormRuntime.open("pmpt_masterplan", 301L);
        // Row 0 finishes on 2027-01-08. Row 1's plan ends on 2027-01-08 but it really ends on
        // 2027-01-11, which makes it overdue.
        FormRuntime.setValue(view, "percent", 0, 100);
        FormRuntime.setValue(view, "realendtime", 0, "2027-01-08");
        FormRuntime.setValue(view, "planendtime", 1, "2027-01-08");
        FormRuntime.setValue(view, "realendtime", 1, "2027-01-11");
        FormRuntime.setValue(view, "percent", 2, 100);
        FormRuntime.setValue(view, "realendtime", 2, "2027-01-20");
        FormRuntime.op(view, "save");
        // row 2 is linked to neither a WBS nor a stage, so it keeps its status
        assertEquals(Arrays.asList("ontimecomplete", "overduecomplete", null), col(view, "completionstatus").subList(0, 3));
        // the rows' task source is the main plan's major type record
        assertEquals("MAIN", rows(view).get(0).getDynamicObject("tasksource").getString("number"));
    }
}
