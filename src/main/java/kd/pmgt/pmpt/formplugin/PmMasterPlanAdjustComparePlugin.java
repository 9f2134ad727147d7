/*
 * Extends the master-plan adjustment comparison form. getCompareTask builds one row of the
 * treeentryentity comparison grid from a previous and a current task, with suffix 1 fields for the
 * previous plan, suffix 2 for the current one and suffix 3 for the duration difference, and marks
 * whether the dates changed. When the adjustment tab is selected, the display filter is switched
 * off and each grid row's new task number is filled in, after which the grid is refreshed.
 */
package kd.pmgt.pmpt.formplugin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.pccs.placs.formplugin.MasterPlanAdjustComparePlugin;

public class PmMasterPlanAdjustComparePlugin extends MasterPlanAdjustComparePlugin implements TabSelectListener {

    private static final String KEY_ADJUSTTAB = "adjusttab";
    private static final String KEY_TAB = "tabap";
    private static final String KEY_DISPLAYFILTER = "displayfilter";
    private static final int MAX_LEVEL = 6;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listener is registered on the tab container so that tabSelected below is called on
        // every tab switch.
        Tab tab = this.getView().getControl(KEY_TAB);
        tab.addTabSelectListener(this);
    }

    @Override
    public void tabSelected(TabSelectEvent e) {
        super.tabSelected(e);
        String tabKey = e.getTabKey();
        if (KEY_ADJUSTTAB.equals(tabKey)) {
            // Setting the value between beginInit and endInit applies it as initialisation rather
            // than as a user edit; updateView then redraws the field.
            getModel().beginInit();
            getModel().setValue(KEY_DISPLAYFILTER, Boolean.FALSE);
            this.getView().updateView(KEY_DISPLAYFILTER);
            getModel().endInit();
            DynamicObjectCollection currentPlanTaskEntries = this.getModel().getEntryEntity("taskentity");
            DynamicObjectCollection adjustTaskEntries = this.getModel().getDataEntity().getDynamicObjectCollection("treeentryentity");
            DynamicObject task;
            int index = 0;
            // index counts every grid row, so a row without a linked task takes its number from
            // the taskentity row in the same position; that entry must have at least as many rows
            // as the grid.
            for (DynamicObject entry : adjustTaskEntries) {
                task = entry.getDynamicObject("task");
                if (task != null) {
                    entry.set("newtasknumber", task.getString("number"));
                } else {
                    entry.set("newtasknumber", currentPlanTaskEntries.get(index).getString("number"));
                }
                index++;
            }
            // The entry cache is refreshed before the grid is redrawn so the view shows the
            // numbers just set.
            this.getModel().updateEntryCache(adjustTaskEntries);
            this.getView().updateView("treeentryentity");
        }
    }

    /**
     * type selects the row kind: 1 added, 2 adjusted, 3 deleted; it must not be null because
     * comparing it with an int unboxes it. For any other value an empty row with haschanged -1 is
     * returned.
     */
    protected DynamicObject getCompareTask(DynamicObject preTask, DynamicObject currentTask, Integer type) {
        DynamicObjectType dt = this.getModel().getDataEntity().getDynamicObjectCollection("treeentryentity").getDynamicObjectType();
        DynamicObject adjustTask = new DynamicObject(dt);

        int hasChanged = -1;
        if (type == 1) { //新增任务
            adjustTask.set("id", currentTask.getPkValue());
            adjustTask.set("pid", currentTask.get("pid"));
            adjustTask.set("seq", currentTask.get("seq"));

            adjustTask.set("task", currentTask);
            adjustTask.set("newtaskname", currentTask.getLocaleString("name").getLocaleValue());
            adjustTask.set("newtaskcontrollevel", currentTask.get("controllevel"));
            adjustTask.set("newtasktype", currentTask.get("tasktype"));
            adjustTask.set("newresponsibleperson", currentTask.get("responsibleperson"));

            adjustTask.set("planstarttime2", currentTask.getDate("planstarttime"));
            adjustTask.set("planendtime2", currentTask.getDate("planendtime"));
            adjustTask.set("aimfinishtime2", currentTask.getDate("aimfinishtime"));
            adjustTask.set("level1", currentTask.get("level"));

            // An added task has no previous duration, so the difference equals the current one;
            // for example a current duration of 10 gives 0, 10 and 10.
            BigDecimal preDuration = BigDecimal.ZERO;
            BigDecimal currentDuration = currentTask.getBigDecimal("absoluteduration");
            adjustTask.set("absoluteduration1", preDuration);
            adjustTask.set("absoluteduration2", currentDuration);
            adjustTask.set("absoluteduration3", currentDuration);
        } else if (type == 2) { // 调整任务
            adjustTask.set("id", currentTask.getPkValue());
            adjustTask.set("pid", currentTask.get("pid"));
            adjustTask.set("seq", currentTask.get("seq"));

            adjustTask.set("task", currentTask);
            adjustTask.set("newtaskname", currentTask.getLocaleString("name").getLocaleValue());
            adjustTask.set("newtaskcontrollevel", currentTask.get("controllevel"));
            adjustTask.set("newtasktype", currentTask.get("tasktype"));
            adjustTask.set("newresponsibleperson", currentTask.get("responsibleperson"));
            adjustTask.set("level1", currentTask.get("level"));

            adjustTask.set("planstarttime1", preTask.getDate("planstarttime"));
            adjustTask.set("planstarttime2", currentTask.getDate("planstarttime"));
            adjustTask.set("planendtime1", preTask.getDate("planendtime"));
            adjustTask.set("planendtime2", currentTask.getDate("planendtime"));

            adjustTask.set("aimfinishtime1", preTask.getDate("aimfinishtime"));
            adjustTask.set("aimfinishtime2", currentTask.getDate("aimfinishtime"));

            BigDecimal preDuration = preTask.getBigDecimal("absoluteduration");
            BigDecimal currentDuration = currentTask.getBigDecimal("absoluteduration");
            adjustTask.set("absoluteduration1", preDuration);
            adjustTask.set("absoluteduration2", currentDuration);
            // The difference is current minus previous, so a task that went from 10 to 12 shows 2
            // and one shortened to 8 shows -2.
            adjustTask.set("absoluteduration3", currentDuration.subtract(preDuration));

            // The flag starts at 0 and becomes 1 if any of the three dates differs or is missing
            // on either side, so two null dates still count as a change. Only adjusted rows get 0
            // or 1; added and deleted rows keep -1.
            hasChanged = 0;
            Date currentTaskStartTime = currentTask.getDate("planstarttime");
            Date preTaskStartTime = preTask.getDate("planstarttime");
            if (currentTaskStartTime == null || preTaskStartTime == null || currentTaskStartTime.getTime() != preTaskStartTime.getTime()) {
                hasChanged = 1;
            }
            Date currentTaskEndTime = currentTask.getDate("planendtime");
            Date preTaskEndTime = preTask.getDate("planendtime");
            if (currentTaskEndTime == null || preTaskEndTime == null || currentTaskEndTime.getTime() != preTaskEndTime.getTime()) {
                hasChanged = 1;
            }

            Date currentTaskFinishTime = currentTask.getDate("aimfinishtime");
            Date preTaskFinishTime = preTask.getDate("aimfinishtime");
            if (currentTaskFinishTime == null || preTaskFinishTime == null || currentTaskFinishTime.getTime() != preTaskFinishTime.getTime()) {
                hasChanged = 1;
            }
        } else if (type == 3) { // 删除任务
            // A deleted task only exists in the previous plan, so its own id, seq and details are
            // used and no pid is set.
            adjustTask.set("id", preTask.getPkValue());
            adjustTask.set("seq", preTask.get("seq"));

            adjustTask.set("task", preTask);
            adjustTask.set("newtaskname", preTask.getLocaleString("name").getLocaleValue());
            adjustTask.set("newtaskcontrollevel", preTask.get("controllevel"));
            adjustTask.set("newtasktype", preTask.get("tasktype"));
            adjustTask.set("newresponsibleperson", preTask.get("responsibleperson"));
            // currentTask may be null for a deleted task, in which case level1 stays unset.
            if (currentTask != null) {
                adjustTask.set("level1", currentTask.get("level"));
            }

            adjustTask.set("planstarttime1", preTask.getDate("planstarttime"));
            adjustTask.set("planendtime1", preTask.getDate("planendtime"));
            adjustTask.set("aimfinishtime1", preTask.getDate("aimfinishtime"));

            // The previous duration is stored as the difference too, so a removed task of 8 shows
            // 8, 0 and 8.
            BigDecimal preDuration = preTask.getBigDecimal("absoluteduration");
            BigDecimal currentDuration = BigDecimal.ZERO;
            adjustTask.set("absoluteduration1", preDuration);
            adjustTask.set("absoluteduration2", currentDuration);
            adjustTask.set("absoluteduration3", preDuration);
        }
        adjustTask.set("haschanged", hasChanged);
        return adjustTask;
    }
}
