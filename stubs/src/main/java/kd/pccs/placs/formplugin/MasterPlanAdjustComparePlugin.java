// Stand-in for the planning base module's adjusted-plan comparison plug-in: only the members this project calls.
package kd.pccs.placs.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Compares the tasks ("taskentity") of an adjusted plan with those of the plan it adjusts: the custom parameter
 * "prePlanId", else the header field "previousplan" (a plan of the same entity). Selecting the "adjusttab" tab
 * fills the tree entry "treeentryentity" with one row per task (getCompareTask: 1 added, 2 kept, 3 deleted); tasks
 * are matched by number, else by id. Turning the header flag "displayfilter" on hides the unchanged rows listed.
 */
public class MasterPlanAdjustComparePlugin extends AbstractBillPlugIn implements TabSelectListener {
    protected static final String COMPARE_ENTRY = "treeentryentity";
    private final List<DynamicObject> compareRows = new ArrayList<>(); // every row of the last fill, shown or hidden

    /** Listens to the tab container "tabap" (a listener is kept once, so subclasses may add themselves again). */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Object tab = this.getView().getControl("tabap");
        if (tab instanceof Tab) {
            ((Tab) tab).addTabSelectListener(this);
        }
    }

    @Override
    public void tabSelected(TabSelectEvent e) {
        if ("adjusttab".equals(e.getTabKey())) {
            this.fillCompareEntry();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("displayfilter".equals(e.getProperty().getName())) {
            Object filter = this.getModel().getValue("displayfilter");
            this.showCompareRows(filter instanceof Boolean && (Boolean) filter);
        }
    }

    /** Rebuilds the comparison rows from the current and the previous tasks. */
    protected void fillCompareEntry() {
        Map<String, DynamicObject> previous = new LinkedHashMap<>();
        for (DynamicObject task : this.getPreviousTasks()) {
            previous.put(this.taskKey(task), task);
        }
        compareRows.clear();
        for (DynamicObject current : this.getModel().getEntryEntity("taskentity")) {
            DynamicObject pre = previous.remove(this.taskKey(current));
            compareRows.add(this.getCompareTask(pre, current, pre == null ? 1 : 2));
        }
        for (DynamicObject pre : previous.values()) {
            compareRows.add(this.getCompareTask(pre, null, 3));
        }
        this.showCompareRows(false);
    }

    /** Lists the rows of the last fill in the entry, only the changed ones when onlyChanged. */
    private void showCompareRows(boolean onlyChanged) {
        DynamicObjectCollection entries = this.getModel().getDataEntity(true).getDynamicObjectCollection(COMPARE_ENTRY);
        entries.clear();
        for (DynamicObject row : compareRows) {
            if (!onlyChanged || row.getInt("haschanged") != 0) {
                entries.add(row);
            }
        }
        this.getModel().updateEntryCache(entries);
        this.getView().updateView(COMPARE_ENTRY);
    }

    /** The task rows of the plan this one adjusts; empty when there is none. */
    protected List<DynamicObject> getPreviousTasks() {
        Object prePlanId = this.getView().getFormShowParameter().getCustomParam("prePlanId");
        DynamicObject prePlan = null;
        if (prePlanId != null && StringUtils.isNotBlank(prePlanId.toString())) {
            prePlan = BusinessDataServiceHelper.loadSingle(prePlanId, this.getView().getEntityId());
        } else if (this.getModel().getDataEntity().containsProperty("previousplan")) {
            DynamicObject ref = (DynamicObject) this.getModel().getValue("previousplan");
            prePlan = ref == null ? null : BusinessDataServiceHelper.loadSingle(ref.getPkValue(), this.getView().getEntityId());
        }
        return prePlan == null ? new ArrayList<>() : new ArrayList<>(prePlan.getDynamicObjectCollection("taskentity"));
    }

    private String taskKey(DynamicObject task) {
        String number = task.getString("number");
        return StringUtils.isNotBlank(number) ? "n:" + number : "id:" + task.getPkValue();
    }

    protected DynamicObject getCompareTask(DynamicObject preTask, DynamicObject currentTask, Integer type) {
        return null;
    }
}
