/*
 * Tests three forms by driving them through FormRuntime against records held in MemoryStore: the
 * comparison tab of an adjusted master plan, the project detail and save of the operational
 * report, and the data binding of the gantt form. Each test opens a view by form id and key, or by
 * a show parameter. It then acts through a tab switch, a value change, a detail view or an
 * operation. Finally it reads the model rows, the view's recorded shownForms and updatedViews, or
 * the stored record.
 */
package kd.pmgt.pmpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormRuntime;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;

/** The adjusted plan compare, the operational report and the gantt form. */
class OtherFormsJobsTest extends HostTest {

    /**
     * Reads the comparison rows straight from the model, in display order, so the list assertions
     * see the order in which the tab filled them.
     */
    private static List<DynamicObject> compareRows(FormView view) {
        return view.getModel().getEntryEntity("treeentryentity");
    }

    /**
     * Collectors.toMap throws IllegalStateException on a repeated key, so any test using this also
     * relies on each task number appearing once in the comparison.
     */
    private static Map<String, DynamicObject> byNumber(FormView view) {
        return compareRows(view).stream().collect(Collectors.toMap(r -> r.getString("newtasknumber"), r -> r));
    }

    @Test
    void selectingTheAdjustTabFillsTheComparisonRows() {
        FormView view = FormRuntime.open("pmpt_masterplanadjust", 312L);
        // Selecting adjusttab triggers the comparison fill that everything below reads.
        FormRuntime.tab(view, "adjusttab");

        // Checked before the rows, because the four-row list below depends on the filter being off
        // after the tab is selected.
        assertEquals(Boolean.FALSE, view.getModel().getValue("displayfilter"));
        // plan 312 is stored with the filter on, the tab lists every row: E-01 unchanged, E-02 moved, E-04 added, E-03 deleted
        assertEquals(List.of("E-01", "E-02", "E-04", "E-03"),
            compareRows(view).stream().map(r -> r.getString("newtasknumber")).collect(Collectors.toList()));
        Map<String, DynamicObject> rows = byNumber(view);
        // A row present in both plans with a different schedule is flagged 1; its difference
        // column holds 1, which matches 6 minus 5.
        DynamicObject moved = rows.get("E-02");
        assertEquals(1, moved.getInt("haschanged"));
        assertEquals(0, new BigDecimal("5").compareTo(moved.getBigDecimal("absoluteduration1")));
        assertEquals(0, new BigDecimal("6").compareTo(moved.getBigDecimal("absoluteduration2")));
        assertEquals(0, BigDecimal.ONE.compareTo(moved.getBigDecimal("absoluteduration3")));
        assertTrue(moved.getDate("planstarttime1").before(moved.getDate("planstarttime2")));
        DynamicObject added = rows.get("E-04");
        // Rows that exist on one side only are flagged -1, whether added or deleted, so the flag
        // alone does not tell them apart.
        assertEquals(-1, added.getInt("haschanged"));
        // The added row has no start on the previous-plan side, which is the side with suffix 1.
        assertNull(added.getDate("planstarttime1"));
        assertEquals(0, new BigDecimal("3").compareTo(added.getBigDecimal("absoluteduration3")));
        DynamicObject deleted = rows.get("E-03");
        assertEquals(-1, deleted.getInt("haschanged"));
        assertNull(deleted.getDate("planstarttime2"));
        // The difference here is 2 although the current duration is 0, so a one-sided row is not a
        // plain current-minus-previous subtraction.
        assertEquals(0, BigDecimal.ZERO.compareTo(deleted.getBigDecimal("absoluteduration2")));
        assertEquals(0, new BigDecimal("2").compareTo(deleted.getBigDecimal("absoluteduration3")));
        // With no current counterpart, the name shown comes from the deleted task.
        assertEquals("Survey", deleted.getString("newtaskname"));
        // The entry grid is recorded as refreshed, so the refilled rows reach the client.
        assertTrue(view.updatedViews.contains("treeentryentity"));
        FormRuntime.setValue(view, "displayfilter", -1, Boolean.TRUE); // hides E-01, the numbers stay
        // Only the unchanged row drops out, and the remaining rows keep their order.
        assertEquals(List.of("E-02", "E-04", "E-03"),
            compareRows(view).stream().map(r -> r.getString("newtasknumber")).collect(Collectors.toList()));
    }

    @Test
    void unchangedRowGetsZeroMissingDatesCountAsChangeShorterTaskGivesNegativeDifference() {
        MemoryStore.find("pmpt_masterplanadjust", 311L).getDynamicObjectCollection("taskentity").get(2)
            .set("number", "E-04"); // E-04 now also in the previous plan: a kept row
        FormView view = FormRuntime.open("pmpt_masterplanadjust", 312L);
        // The filter is turned off so that the unchanged E-01 stays listed.
        FormRuntime.setValue(view, "displayfilter", -1, Boolean.FALSE);
        // Shortening the current third task to 1 is what the -1 difference on E-04 below reflects.
        FormRuntime.setValue(view, "absoluteduration", 2, new BigDecimal("1"));
        FormRuntime.tab(view, "adjusttab");

        Map<String, DynamicObject> rows = byNumber(view);
        // There are only three keys, because the renamed previous row now pairs with the current
        // E-04 instead of standing alone as a deleted row.
        assertEquals(3, rows.size());
        assertEquals(0, rows.get("E-01").getInt("haschanged"));
        // An unchanged row carries a zero difference as well as a zero flag.
        assertEquals(0, BigDecimal.ZERO.compareTo(rows.get("E-01").getBigDecimal("absoluteduration3")));
        assertEquals(1, rows.get("E-02").getInt("haschanged"));
        DynamicObject shortened = rows.get("E-04");
        assertEquals(0, new BigDecimal("-1").compareTo(shortened.getBigDecimal("absoluteduration3")));

        // both sides without a start date still count as changed
        FormRuntime.setValue(view, "planstarttime", 0, null);
        MemoryStore.find("pmpt_masterplanadjust", 311L).getDynamicObjectCollection("taskentity").get(0)
            .set("planstarttime", null);
        // Selecting the tab again rebuilds the comparison from the current model and the store, so
        // both cleared dates take effect.
        FormRuntime.tab(view, "adjusttab");
        assertEquals(1, byNumber(view).get("E-01").getInt("haschanged"));
    }

    @Test
    void projectDetailOpensTheProjectFormWhenApproved() {
        FormView view = FormRuntime.open("pmpt_prooperationalreport", 1601L);
        // Row index -1 addresses a header field, as it does throughout these tests.
        FormRuntime.viewDetail(view, "project", -1);

        assertEquals(1, view.shownForms.size());
        FormShowParameter shown = view.shownForms.get(0);
        assertEquals("bd_project", shown.getFormId());
        // The key is read through Number because its boxed type is not fixed by the show
        // parameter.
        assertEquals(101L, ((Number) shown.getPkId()).longValue());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
    }

    @Test
    void projectWithoutApprovalGetsTheDefaultDetail() {
        // Removing approval 1202 leaves project 102 without one, and the report is then switched
        // to that project.
        MemoryStore.delete("pmas_pro_approval", 1202L);
        FormView view = FormRuntime.open("pmpt_prooperationalreport", 1601L);
        FormRuntime.setValue(view, "project", -1, 102L);
        FormRuntime.viewDetail(view, "project", -1);

        assertEquals(1, view.shownForms.size());
        FormShowParameter shown = view.shownForms.get(0);
        // The fallback detail differs from the approved path in three ways: a base-data parameter,
        // view status, and an open style other than a main new tab.
        assertTrue(shown instanceof BaseShowParameter);
        assertEquals(102L, ((Number) shown.getPkId()).longValue());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
        assertFalse(ShowType.MainNewTabPage.equals(shown.getOpenStyle().getShowType()));
    }

    @Test
    void saveFillsAnEmptyOrgFromTheRequestContextOnly() {
        // Org 2 in the request context is only used as the fallback when the report's org is
        // empty.
        RequestContext.get().setOrgId(2L);
        FormView view = FormRuntime.open("pmpt_prooperationalreport", 1601L);
        FormRuntime.setValue(view, "org", -1, null);
        assertTrue(FormRuntime.op(view, "save"));
        assertEquals(2L, ((Number) MemoryStore.find("pmpt_prooperationalreport", 1601L).getDynamicObject("org").getPkValue()).longValue());

        // An org that is already set survives the save, and the context org is not applied over
        // it.
        FormRuntime.setValue(view, "org", -1, 1L);
        assertTrue(FormRuntime.op(view, "save"));
        assertEquals(1L, ((Number) MemoryStore.find("pmpt_prooperationalreport", 1601L).getDynamicObject("org").getPkValue()).longValue());
    }

    @Test
    void afterBindDataHandsGanttDataToTheControl() {
        Map<String, Object> data = Map.of("data", List.of(Map.of("id", 801, "text", "Excavation")));
        FormShowParameter p = new FormShowParameter();
        p.setFormId("pmpt_gantt");
        p.setCustomParam("ganttData", data);
        FormView view = FormRuntime.open(p);

        CustomControl gantt = view.getControl("gantt");
        // assertSame shows the control receives the very map passed as the ganttData custom
        // parameter.
        assertSame(data, gantt.getData());
    }
}
