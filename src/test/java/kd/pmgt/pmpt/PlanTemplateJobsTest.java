/*
 * Tests the plan template editor (template 701) and the master plan's generate-from-template
 * operation through FormRuntime. It covers switching the project kind and syncing stage rows, tree
 * row operations, imports from another template, from plan tasks and from an Excel-style sheet,
 * number uniqueness, submit checks and template file downloads. Most flows take two steps. An
 * operation first shows a dialog or registers a pending confirm, and dialog() or
 * FormRuntime.confirm then completes it. Assertions read the taskentry rows, the newest message,
 * or MemoryStore. sheet() builds the JSON cell payload that the Excel import dialog reads from its
 * sheet field.
 */
package kd.pmgt.pmpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormRuntime;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;

/** The plan template editor, generating plan tasks from a template, and template import / export. */
class PlanTemplateJobsTest extends HostTest {

    private static FormView template() {
        // Each call opens a new view of template 701, whose bound taskentry holds Proposal, Design
        // and Foundation according to the assertions below.
        return FormRuntime.open("pmpt_plantemplate", 701L);
    }

    private static List<DynamicObject> rows(FormView view, String entry) {
        return view.getModel().getEntryEntity(entry);
    }

    private static List<String> names(FormView view) {
        return rows(view, "taskentry").stream().map(r -> r.getString("taskname")).collect(Collectors.toList());
    }

    private static String last(FormView view) {
        // Messages carry a kind prefix such as "tip: " or "error: ". This returns the newest one
        // and throws IndexOutOfBoundsException when the view has none.
        return view.messages.get(view.messages.size() - 1);
    }

    /** Opens the dialog the view showed last, fills its fields (key, value pairs) and clicks OK. */
    private static FormView dialog(FormView view, String button, Object... fields) {
        // The child is opened from the most recent show parameter, so the operation that shows the
        // dialog must be the last one before this call.
        FormView child = FormRuntime.open(view.shownForms.get(view.shownForms.size() - 1));
        // Fields are read as key/value pairs. An odd count makes fields[i + 1] throw on the final
        // key.
        for (int i = 0; i < fields.length; i += 2) {
            FormRuntime.setValue(child, (String) fields[i], -1, fields[i + 1]);
        }
        FormRuntime.click(child, button);
        return child;
    }

    private static String sheet(String... rows) {
        StringBuilder b = new StringBuilder("[");
        for (String row : rows) {
            // A limit of -1 keeps trailing empty strings, so "X-01|Piling|" still yields three
            // cells with an empty pretask. Without it, c[2] would be out of range.
            String[] c = row.split("\\|", -1);
            // A comma is added only after the first row, because the builder starts as "[" with
            // length 1. Cell text is inserted as is, so it must be free of quotes and backslashes
            // to stay valid JSON. For example, sheet("A|One|") gives one array of three cells:
            // tasknumber A, taskname One and pretask "".
            b.append(b.length() > 1 ? "," : "").append("[{\"columnKey\":\"tasknumber\",\"cellValue\":\"").append(c[0])
                .append("\"},{\"columnKey\":\"taskname\",\"cellValue\":\"").append(c[1])
                .append("\"},{\"columnKey\":\"pretask\",\"cellValue\":\"").append(c[2]).append("\"}]");
        }
        return b.append("]").toString();
    }

    @Test
    void changingTheKindSeedsItsStageRows() {
        FormView view = template();
        FormRuntime.setValue(view, "projectkind", -1, 272L);
        // The old kind is cached as the string "271" before the confirm, which is what lets a No
        // answer restore it.
        assertEquals("271", view.getPageCache().get("oldProjectKindId"));
        assertTrue(view.pendingConfirms.containsKey("switchProjectKind"));
        // Answering Yes replaces the rows with kind 272's stages. The second row holds stage 283
        // and is a leaf.
        FormRuntime.confirm(view, "switchProjectKind", MessageBoxResult.Yes);
        assertEquals(List.of("Proposal", "Construction"), names(view));
        assertEquals(283L, rows(view, "taskentry").get(1).getDynamicObject("projectstage").getPkValue());
        assertTrue(rows(view, "taskentry").get(1).getBoolean("isleaf"));
    }

    @Test
    void kindDeclinedIsRestoredAndStagesAreCheckedOnBindAndMergedOnRequest() {
        FormView view = template();
        // bound rows hold stages 281/282 while kind 271 sets 281-283: a checked valid version only warns
        assertEquals("tip: 当前模板中的任务项与项目分类管控设置的项目阶段不一致，请调整模板，获取最新项目阶段。", view.messages.get(0));
        FormRuntime.setValue(view, "projectkind", -1, 272L);
        FormRuntime.confirm(view, "switchProjectKind", MessageBoxResult.No);
        // Answering No puts kind 271 back and leaves the three bound rows untouched.
        assertEquals(271L, ((DynamicObject) view.getModel().getValue("projectkind")).getPkValue());
        assertEquals(3, names(view).size());
        // The merge waits for the stage_callback confirm. Answering Yes adds Construction
        // alongside the existing rows.
        FormRuntime.op(view, "getprojectstage");
        assertTrue(view.pendingConfirms.containsKey("stage_callback"));
        FormRuntime.confirm(view, "stage_callback", MessageBoxResult.Yes);
        assertEquals(List.of("Proposal", "Design", "Foundation", "Construction"), names(view));
        // A second run finds nothing to merge, so it reports success instead of asking.
        FormRuntime.op(view, "getprojectstage");
        assertEquals("success: 当前项目阶段任务已是最新。", last(view));
    }

    @Test
    void stageSyncAddsTheNewStageAndRemovesTheDroppedOneInOnePass() {
        // the kind's setting gains stage 283 (Construction) and loses 282 (Design), which row 2 still holds
        DynamicObject setting = MemoryStore.load("pmbs_prokindctrlsetting", 291L);
        setting.getDynamicObjectCollection("projectstageentry").remove(1);
        // The setting is saved before the template opens, so the template reads the changed stage
        // list.
        MemoryStore.save(setting);
        FormView view = template();
        FormRuntime.op(view, "getprojectstage");
        FormRuntime.confirm(view, "stage_callback", MessageBoxResult.Yes);
        // A single confirmation both adds Construction and drops the Design row.
        assertEquals(List.of("Proposal", "Foundation", "Construction"), names(view));
    }

    @Test
    void stageRowsKeepTheirLevelAndDeletionWaitsForTheConfirm() {
        FormView view = template();
        FormRuntime.selectRows(view, "taskentry", 0);
        FormRuntime.op(view, "upgrade");
        // A row brought in from a project stage cannot change level.
        assertEquals("tip: 项目阶段带入的任务不能升降级", last(view));
        FormRuntime.selectRows(view, "taskentry", 1);
        // The delete returns false and keeps all three rows until deletetaskconfirm is answered.
        assertFalse(FormRuntime.op(view, "deletetaskentry"));
        assertEquals(3, names(view).size());
        FormRuntime.confirm(view, "deletetaskconfirm", MessageBoxResult.Yes);
        assertEquals(List.of("Proposal", "Foundation"), names(view));
        // After the deletion, Foundation's pretaskid is 0, so it points at no row.
        assertEquals(0L, rows(view, "taskentry").get(1).getLong("pretaskid"));
    }

    @Test
    void rowOperationsFollowTheTreeRules() {
        FormView view = template();
        // With nothing selected, the delete is refused with a prompt to select a row.
        assertFalse(FormRuntime.op(view, "deletetaskentry"));
        assertEquals("message: 请选择要删除的行。", last(view));
        FormRuntime.selectRows(view, "taskentry", 1);
        // Inserting a plan-template row at row 1 is refused, and the row count stays at 3.
        assertFalse(FormRuntime.op(view, "insertplantpentry"));
        assertEquals(3, names(view).size());
        FormRuntime.selectRows(view, "taskentry", 2);
        // Downgrading row 2 makes Design its parent, and Design then reads a duration of 5 and is
        // no longer a leaf.
        FormRuntime.op(view, "downgrade");
        DynamicObject design = rows(view, "taskentry").get(1);
        assertEquals(design.getPkValue(), rows(view, "taskentry").get(2).get("pid"));
        assertEquals(5, design.getBigDecimal("absoluteduration").intValue());
        assertFalse(design.getBoolean("isleaf"));
        FormRuntime.op(view, "inserttaskentry");
        assertEquals(7013L, rows(view, "taskentry").get(3).get("pid"));
    }

    @Test
    void anotherTemplatesRowsGetNewIdsAndSkippedRowsAnErrorLine() {
        FormView view = template();
        FormRuntime.op(view, "importothertemp");
        // Four rows are picked from template 702, but only Paving and Asphalt arrive; the message
        // explains the other two.
        dialog(view, "btnok", "bill", 702L, "rows", "7021,7022,7023,7024");
        List<DynamicObject> rows = rows(view, "taskentry");
        assertEquals(List.of("Proposal", "Design", "Foundation", "Paving", "Asphalt"), names(view));
        DynamicObject paving = rows.get(3);
        DynamicObject asphalt = rows.get(4);
        // Copied rows get new keys. The child and successor links are rewritten to Paving's new
        // key instead of pointing at source rows.
        assertFalse(List.of(7021L, 7022L).contains(paving.getPkValue()));
        assertEquals(paving.getPkValue(), asphalt.get("pid"));
        assertEquals(paving.getPkValue(), asphalt.get("pretaskid"));
        assertEquals(251L, paving.getDynamicObjectCollection("relevantdoc").get(0).getDynamicObject("fbasedataid").getPkValue());
        assertEquals("Asphalt report", asphalt.getDynamicObjectCollection("taskresultdocdetail").get(0).getString("resultname"));
        // kinds 271 and 272 differ: no special type is copied
        assertEquals(null, paving.get("spectype"));
        // Each skipped row adds one line ending in a newline. Messages number rows from 1, so the
        // clash at index 2 appears as row 3.
        assertEquals("tip: 第3行的分录与导入的任务编码重复，请检查导入的任务。\n第2行的分录的项目阶段数据在分录中已存在\n", last(view));
    }

    @Test
    void rowsOfASkippedParentOrPredecessorLinkToNoMissingRow() {
        FormView view = template();
        // Renaming Foundation's number to R-01 makes the incoming Paving row clash.
        FormRuntime.setValue(view, "tasknumber", 2, "R-01");
        FormRuntime.op(view, "importothertemp");
        dialog(view, "btnok", "bill", 702L, "rows", "7021,7022");
        // Paving clashes and is skipped: Asphalt, its child and successor, is a root without a predecessor
        assertEquals(List.of("Proposal", "Design", "Foundation", "Asphalt"), names(view));
        assertEquals(0L, rows(view, "taskentry").get(3).getLong("pid"));
        assertEquals(0L, rows(view, "taskentry").get(3).getLong("pretaskid"));

        FormView plan = template();
        // The same rule holds for plan-task import: WBS-01 makes task 3011 clash. Construction
        // (3013) then keeps no predecessor.
        FormRuntime.setValue(plan, "tasknumber", 2, "WBS-01");
        FormRuntime.op(plan, "importprotask");
        dialog(plan, "btnok", "bill", 301L, "rows", "3011,3013");
        assertEquals(List.of("Proposal", "Design", "Foundation", "Construction"), names(plan));
        assertEquals(0L, rows(plan, "taskentry").get(3).getLong("pretaskid"));
    }

    @Test
    void everyFileOfAPlanTasksReferenceDocumentIsCopied() {
        DynamicObject task = MemoryStore.load("pmpt_task", 3011L);
        // A second file, 251, is attached to the first reference document of task 3011 and saved
        // before the import reads it.
        task.getDynamicObjectCollection("taskreferdocentry").get(0).getDynamicObjectCollection("attachment").addNew()
            .set("fbasedataid", MemoryStore.load("bd_attachment", 251L));
        MemoryStore.save(task);
        FormView view = template();
        FormRuntime.op(view, "importprotask");
        dialog(view, "btnok", "bill", 301L, "rows", "3011");
        // Both files are copied, in the order of the attachment collection: the existing 252
        // first, then the added 251.
        assertEquals(List.of(252L, 251L), rows(view, "taskentry").get(3).getDynamicObjectCollection("relevantdoc").stream()
            .map(r -> r.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList()));
    }

    @Test
    void importsOfPlanTasksAndExcelRowsRelinkAndRefuseBadInput() {
        FormView view = template();
        FormRuntime.op(view, "importprotask");
        dialog(view, "btnok", "bill", 301L, "rows", "3011,3012");
        assertEquals("Design works", names(view).get(3));
        assertEquals("Site photo", rows(view, "taskentry").get(3).getDynamicObjectCollection("relevantdoc").get(0)
            .getDynamicObject("fbasedataid").getString("description"));
        // Only Design works is added; the message names a number clash for the other picked task.
        assertTrue(last(view).contains("的分录与导入的任务编码重复"));

        FormRuntime.op(view, "excelimport");
        // Pile test names its predecessor by task name. Cap names one that does not exist.
        dialog(view, "btnok", "sheet", sheet("X-01|Piling|", "X-02|Pile test|Piling", "X-03|Cap|Nothing"));
        // appended to the template's rows, stage rows included
        assertEquals(List.of("Proposal", "Design", "Foundation", "Design works", "Piling", "Pile test", "Cap"), names(view));
        // "Piling" resolves to the key of the row imported just before it.
        assertEquals(rows(view, "taskentry").get(4).getPkValue(), rows(view, "taskentry").get(5).get("pretaskid"));
        // An unresolved predecessor reports an error, but Cap is still imported.
        assertEquals("error: 前置任务：[Nothing] 不存在，请修改。", last(view));
        assertTrue(view.invokedOperations.contains("save"));

        // result documents on a task that is not of the result type: the whole import is refused
        DynamicObjectCollection bad = new DynamicObjectCollection(rows(view, "taskentry").get(0).getDynamicObjectType(), null);
        DynamicObject row = bad.addNew();
        row.set("taskname", "Bad");
        row.getDynamicObjectCollection("transactiontype").addNew().set("fbasedataid", MemoryStore.load("pmpt_transactiontype", 232L));
        row.getDynamicObjectCollection("taskresultdocdetail").addNew().set("resultname", "Doc");
        FormRuntime.close(view, "import_closecallback", bad);
        assertEquals("error: Excel中不能存在任务业务类型不为成果，但存在成果文档数据。", last(view));
        // The refusal covers the whole import, so the count stays at 7.
        assertEquals(7, names(view).size());
    }

    @Test
    void numbersStayUniqueSubmitNeedsResultDocsAndTemplateFileDownloads() {
        FormView view = template();
        // Row 2 is given the number already held by row 1.
        FormRuntime.setValue(view, "tasknumber", 2, "designstage_s");
        assertEquals("tip: 第3行与第2行的任务编码重复，任务编码均为“designstage_s”。", last(view));
        // The clashing number is cleared to an empty string instead of being kept.
        assertEquals("", rows(view, "taskentry").get(2).getString("tasknumber"));
        // Giving row 1 type 231 requires result details, so submit is refused. The message says
        // row 2 because rows are numbered from 1.
        FormRuntime.setValue(view, "transactiontype", 1, List.of(231L));
        assertFalse(FormRuntime.op(view, "submit"));
        assertEquals("tip: 当前计划第2行：业务类型包含“成果类型”，未录入对应的“成果明细”。", last(view));
        FormRuntime.selectRows(view, "taskentry", 2);
        // Row 0's template file link downloads the stored path. After the result type changes to
        // 242, the same link finds no file.
        FormRuntime.link(view, "templatefile", 0);
        assertEquals(List.of("/files/design-template.docx"), view.downloads);
        FormRuntime.setValue(view, "attachtype", 0, 242L);
        // Choosing result type 242 fills the result name from that type.
        assertEquals("Site photos", view.getModel().getValue("resultname", 0));
        FormRuntime.link(view, "templatefile", 0);
        assertEquals("tip: 当前成果类型没有模板文件。", last(view));
    }

    @Test
    void generateFromTemplateReplacesTasksLinksPretasksAndAddsPersons() {
        FormView view = FormRuntime.open("pmpt_masterplan", 301L);
        FormRuntime.op(view, "generatefromtpl");
        FormRuntime.confirm(view, "generatefromtpl", MessageBoxResult.Yes);
        // The template picker receives the plan's project, 101, as a custom parameter.
        assertEquals((Object) 101L, view.shownForms.get(view.shownForms.size() - 1).getCustomParam("projectId"));
        // The message count is recorded so that only messages raised by the generation are
        // checked.
        int messages = view.messages.size();
        dialog(view, "btnok", "rows", "7101,7102,7103");
        List<DynamicObject> rows = rows(view, "taskentity");
        assertEquals(List.of("Survey", "Soil test", "Foundation design"),
            rows.stream().map(r -> r.getString("name")).collect(Collectors.toList()));
        // Parent and predecessor links are rebuilt against the new plan rows, not the template
        // rows.
        assertEquals(rows.get(0).getPkValue(), rows.get(1).get("pid"));
        assertEquals(rows.get(1).getPkValue(), rows.get(2).getDynamicObject("pretask").getPkValue());
        // role 262 (engineer) is member 2, role 261 (manager) member 1
        assertEquals(2L, rows.get(1).getDynamicObject("responsibleperson").getPkValue());
        assertEquals(1L, rows.get(1).getDynamicObjectCollection("multicooperationperson").get(0).getDynamicObject("fbasedataid").getPkValue());
        // The generated tasks are already in the store before the explicit save below.
        assertEquals("Soil test", MemoryStore.load("pmpt_masterplan", 301L).getDynamicObjectCollection("taskentity").get(1).getString("name"));
        assertFalse(view.messages.stream().skip(messages).anyMatch(m -> m.startsWith("success")));
        assertEquals(false, view.getFormShowParameter().getCustomParam("isSecond"));
        FormRuntime.op(view, "save");
        assertEquals("success: save succeeded", last(view));
    }

    @Test
    void generateFromTemplateStopsOnUnsavedPlanAndOnAnEmptyPick() {
        // A null key opens an unsaved plan. Generating from it stops with a prompt and registers
        // no confirm.
        FormView fresh = FormRuntime.open("pmpt_masterplan", null);
        FormRuntime.op(fresh, "generatefromtpl");
        assertEquals("tip: 请先保存计划。", last(fresh));
        assertTrue(fresh.pendingConfirms.isEmpty());
        FormView view = FormRuntime.open("pmpt_masterplan", 301L);
        int before = rows(view, "taskentity").size();
        // Closing the callback with no pick leaves the task rows as they were.
        FormRuntime.close(view, "generatefromtpl", null);
        assertEquals(before, rows(view, "taskentity").size());
    }

    @Test
    void importFlagsRepeatedNumbersAndNamesAndExportPutsThemFirst() {
        FormView view = template();
        FormRuntime.op(view, "excelimport");
        FormView dialog = dialog(view, "btnexport");
        // Exporting writes the template sheet into the dialog's sheet field as a JSON array of
        // rows.
        String exported = String.valueOf(dialog.getModel().getValue("sheet"));
        assertEquals("tasknumber,taskname", JSON.parseArray(exported).getJSONArray(0).stream().limit(2)
            .map(c -> ((JSONObject) c).getString("columnKey")).collect(Collectors.joining(",")));
        // The export leaves out the achievementnode and relevantdoc columns.
        assertFalse(exported.contains("achievementnode") || exported.contains("relevantdoc"));
        FormRuntime.setValue(dialog, "sheet", -1, sheet("A|One|", "B|Two|", "A|Three|", "C|Two|"));
        FormRuntime.click(dialog, "btnok");
        // Reported row numbers are the data index plus 2. The second A, at index 2, is row 4, and
        // the second Two, at index 3, is row 5. Both flagged rows are dropped, so only One and Two
        // are appended.
        assertEquals("tip: 第4行：任务编码重复，请输入不重复的任务编码。\n第5行：任务名称重复，请输入不同的任务名称。", last(dialog));
        assertEquals(List.of("Proposal", "Design", "Foundation", "One", "Two"), names(view));
    }
}
