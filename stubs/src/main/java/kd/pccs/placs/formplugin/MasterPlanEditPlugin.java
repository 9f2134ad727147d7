// Stand-in for the planning base module's master plan editor: only the members this project calls.
package kd.pccs.placs.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pccs.placs.business.utils.task.PlanTaskImpAndExpUtil;
import kd.pccs.placs.business.utils.task.TreeEntryUtils;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.base.PlacsPluginHelper;
import kd.pmgt.pmbs.common.enums.EnableEnum;
import kd.pmgt.pmbs.common.enums.PlanTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * Editor of a plan bill whose tasks are the rows of the tree entry "taskentity" (pid / level / isleaf). It keeps
 * plan dates, durations and predecessor links consistent, rolls child dates up to the parents, and offers the
 * operations upgrade / downgrade, deletetaskentry, addsubtask and importtask.
 */
public class MasterPlanEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, HyperLinkClickListener {
    protected static final String TASK_ENTRY = "taskentity";
    /** Logical value of a start-to-start link; every other value (or none) links finish to start. */
    protected static final String LOGICAL_SS = "SS";

    public String getAppId() {
        return null;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The pickers this editor narrows itself (see beforeF7Select).
        for (String key : new String[]{"project", "pretask", "specialtype", "multicooperationdept"}) {
            Object control = this.getView().getControl(key);
            if (control instanceof kd.bos.form.field.BasedataEdit) {
                ((kd.bos.form.field.BasedataEdit) control).addBeforeF7SelectListener(this);
            }
        }
    }

    /** A new plan gets the main-plan major type, the user's org and, when the opener passed "projectId", its project. */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObject planType = this.getMasterPlanType();
        if (planType != null && this.getModel().getDataEntity().containsProperty("majortype")) {
            this.getModel().setValue("majortype", planType.getPkValue());
        }
        this.setDefaultOrg();
        Object projectId = this.getView().getFormShowParameter().getCustomParam("projectId");
        if (projectId != null && StringUtils.isNotBlank(projectId.toString())) {
            this.getModel().setValue("project", Long.parseLong(projectId.toString()));
        } else {
            this.showProjectList();
        }
    }

    /** The header org defaults to the user's current org before binding. */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.setDefaultOrg();
    }

    /** Date pickers are limited to the project calendar; the task panels show only when there are tasks. */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.limitDates();
        boolean hasTasks = this.getModel().getEntryRowCount(TASK_ENTRY) > 0;
        this.getView().setVisible(hasTasks, "advconap1", "advconap2");
    }

    private void setDefaultOrg() {
        if (this.getModel().getDataEntity().containsProperty("org") && this.getModel().getValue("org") == null
                && RequestContext.get().getOrgId() != 0L) {
            this.getModel().beginInit();
            this.getModel().setValue("org", RequestContext.get().getOrgId());
            this.getModel().endInit();
        }
    }

    // ------------------------------------------------------------------ pickers

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
    }

    /** The predecessor filter for the picker of the event (typed lookup or button). */
    protected void settingPreTaskFilter(BeforeF7SelectEvent evt) {
        this.settingPreTaskFilter((ListShowParameter) evt.getFormShowParameter());
    }

    protected void settingPreTaskFilter(ListShowParameter param) {
    }

    /**
     * Adds to excludeIds the rows that may not become the predecessor of the row: the rows whose predecessor chain
     * leads to it (a link would close a loop) and its ancestors.
     */
    protected void getPreTaskLinkSet(DynamicObjectCollection entries, DynamicObject selectEntry, Set<Object> excludeIds) {
        long selectId = PlacsPluginHelper.pk(selectEntry.getPkValue());
        for (DynamicObject row : entries) {
            DynamicObject preTask = row.getDynamicObject("pretask");
            if (preTask != null && PlacsPluginHelper.pk(preTask.getPkValue()) == selectId
                    && excludeIds.add(row.getPkValue())) {
                this.getPreTaskLinkSet(entries, row, excludeIds);
            }
        }
        long pid = PlacsPluginHelper.pk(selectEntry.get("pid"));
        Set<Long> seen = new HashSet<>();
        while (pid != 0L && seen.add(pid)) {
            DynamicObject parent = null;
            for (DynamicObject row : entries) {
                if (PlacsPluginHelper.pk(row.getPkValue()) == pid) {
                    parent = row;
                    break;
                }
            }
            if (parent == null) {
                break;
            }
            excludeIds.add(parent.getPkValue());
            pid = PlacsPluginHelper.pk(parent.get("pid"));
        }
    }

    /** Special types: enabled, checked major types that are not the main-plan type. */
    protected void beforeSpecialTypeSelected(BeforeF7SelectEvent arg, Object project) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("enable", "=", EnableEnum.ENABLE.getValue()));
        filters.add(new QFilter("status", "=", StatusEnum.CHECKED.getValue()));
        filters.add(new QFilter("plantype", "!=", PlanTypeEnum.MAINPLAN.getValue()));
        ((ListShowParameter) arg.getFormShowParameter()).getListFilterParameter().getQFilters().addAll(filters);
    }

    /** The base editor has no hyperlink columns of its own; subclasses handle theirs. */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
    }

    // ------------------------------------------------------------------ value changes

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        int row = e.getChangeSet()[0].getRowIndex();
        switch (name) {
            case "planstarttime":
            case "planendtime":
            case "absoluteduration":
                this.calculateTime(name, row);
                break;
            case "pretask":
            case "logical":
            case "relativeduration":
                if (this.getModel().getValue("pretask", row) != null) {
                    this.calculatePlanStartTimeByPreTaskAndLogical(row);
                }
                break;
            case "org":
                this.limitDates();
                break;
            default:
                break;
        }
    }

    /** Keeps start, end and work-day duration of a row consistent after one of them changed. */
    private void calculateTime(String changed, int row) {
        Object projectId = this.projectId();
        if (projectId == null || row < 0) {
            return;
        }
        Date start = (Date) this.getModel().getValue("planstarttime", row);
        Date end = (Date) this.getModel().getValue("planendtime", row);
        BigDecimal duration = (BigDecimal) this.getModel().getValue("absoluteduration", row);
        boolean hasDuration = duration != null && duration.signum() > 0;
        this.getModel().beginInit();
        try {
            if ("planendtime".equals(changed) && start != null && end != null) {
                if (end.before(start)) {
                    this.getModel().setValue("planendtime", null, row);
                    this.getView().showTipNotification(ResManager.loadKDString("计划结束时间不能早于计划开始时间。",
                            "MasterPlanEditPlugin_0", "pccs-placs-formplugin", new Object[0]));
                    return;
                }
                this.getModel().setValue("absoluteduration", this.getDaysBetweenTwoDate(projectId, start, end, this.getAppId()), row);
            } else if (start != null && hasDuration && ("absoluteduration".equals(changed) || end == null)) {
                this.getModel().setValue("planendtime",
                        this.getDateAfterAddDays(projectId, start, duration.intValue() - 1, this.getAppId()), row);
            } else if (start != null && end != null) {
                this.getModel().setValue("absoluteduration", this.getDaysBetweenTwoDate(projectId, start, end, this.getAppId()), row);
            }
        } finally {
            this.getModel().endInit();
        }
        this.getView().updateView(TASK_ENTRY);
        if (this.getModel().getValue("planstarttime", row) != null) {
            this.settingParentPlanTime("planstarttime", row);
        }
        if (this.getModel().getValue("planendtime", row) != null) {
            this.settingParentPlanTime("planendtime", row);
        }
    }

    /**
     * Start of a row from its predecessor: finish to start (the work day after the predecessor's end plus the lag)
     * or start to start (the predecessor's start plus the lag); the end follows from the duration.
     */
    protected void calculatePlanStartTimeByPreTaskAndLogical(int rowIndex) {
        Object pre = this.getModel().getValue("pretask", rowIndex); // an unresolved imported name is no task
        DynamicObject preTask = pre instanceof DynamicObject ? (DynamicObject) pre : null;
        Object projectId = this.projectId();
        if (preTask == null || projectId == null) {
            return;
        }
        // The predecessor's dates as edited on this plan, else as stored.
        DynamicObject preRow = preTask;
        for (DynamicObject row : this.getModel().getEntryEntity(TASK_ENTRY)) {
            if (PlacsPluginHelper.pk(row.getPkValue()) == PlacsPluginHelper.pk(preTask.getPkValue())) {
                preRow = row;
                break;
            }
        }
        Object lagValue = this.getModel().getValue("relativeduration", rowIndex);
        Integer lag = lagValue == null ? 0 : new BigDecimal(lagValue.toString()).intValue();
        Object logical = this.getModel().getValue("logical", rowIndex);
        Date start;
        if (logical != null && LOGICAL_SS.equalsIgnoreCase(logical.toString())) {
            Date preStart = preRow.containsProperty("planstarttime") ? preRow.getDate("planstarttime") : null;
            start = preStart == null ? null : this.getDateAfterAddDays(projectId, preStart, lag, this.getAppId());
        } else {
            Date preEnd = preRow.containsProperty("planendtime") ? preRow.getDate("planendtime") : null;
            start = this.getDateAfterAddRelativeDays(projectId, preEnd, lag, this.getAppId());
        }
        if (start == null) {
            return;
        }
        BigDecimal duration = (BigDecimal) this.getModel().getValue("absoluteduration", rowIndex);
        this.getModel().beginInit();
        this.getModel().setValue("planstarttime", start, rowIndex);
        if (duration != null && duration.signum() > 0) {
            this.getModel().setValue("planendtime",
                    this.getDateAfterAddDays(projectId, start, duration.intValue() - 1, this.getAppId()), rowIndex);
        }
        this.getModel().endInit();
        this.getView().updateView(TASK_ENTRY);
        this.settingParentPlanTime("planstarttime", rowIndex);
        this.settingParentPlanTime("planendtime", rowIndex);
    }

    /**
     * Widens the parents of a row to its date of the field: the start becomes the earlier one, the end and target
     * finish the later one; repeated up to the top row.
     */
    protected void settingParentPlanTime(String field, int rowIndex) {
        DynamicObjectCollection rows = this.getModel().getEntryEntity(TASK_ENTRY);
        Date date = rows.get(rowIndex).getDate(field);
        long pid = PlacsPluginHelper.pk(rows.get(rowIndex).get("pid"));
        Set<Long> seen = new HashSet<>();
        while (date != null && pid != 0L && seen.add(pid)) {
            int parentIndex = this.indexOf(rows, pid);
            if (parentIndex < 0) {
                return;
            }
            DynamicObject parent = rows.get(parentIndex);
            Date parentDate = parent.getDate(field);
            boolean earlier = "planstarttime".equals(field);
            if (parentDate == null || (earlier ? date.before(parentDate) : date.after(parentDate))) {
                this.getModel().beginInit();
                this.getModel().setValue(field, date, parentIndex);
                Date start = parent.getDate("planstarttime");
                Date end = parent.getDate("planendtime");
                if (start != null && end != null && this.projectId() != null) {
                    this.getModel().setValue("absoluteduration",
                            this.getDaysBetweenTwoDate(this.projectId(), start, end, this.getAppId()), parentIndex);
                }
                this.getModel().endInit();
                this.getView().updateView(field, parentIndex);
            }
            pid = PlacsPluginHelper.pk(parent.get("pid"));
        }
    }

    // ------------------------------------------------------------------ calendar helpers

    protected Date getDateAfterAddRelativeDays(Object projectId, Date preTaskPlanEndTime, Integer relativeDuration, String appId) {
        return null;
    }

    protected BigDecimal getDaysBetweenTwoDate(Object projectId, Date planStartTime, Date planEndTime, String appId) {
        return null;
    }

    protected Date getDateAfterAddDays(Object projectId, Date planStartTime, Integer relativeDuration, String appId) {
        return null;
    }

    protected void setDateEditRange() {
    }

    /** setDateEditRange, leaving the pickers open when the project has no work calendar yet. */
    private void limitDates() {
        try {
            this.setDateEditRange();
        } catch (KDBizException e) {
            // no calendar: no limits
        }
    }

    private Object projectId() {
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        return project == null ? null : project.getPkValue();
    }

    // ------------------------------------------------------------------ operations

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((FormOperate) args.getSource()).getOperateKey();
        switch (key) {
            case "save":
            case "submit":
                this.setEntryTaskBelongTypeAndTaskSource();
                break;
            case "upgrade":
                this.upgradeOperation(this.selectedRows());
                break;
            case "downgrade":
                this.downgradeOperation(this.selectedRows());
                break;
            case "deletetaskentry":
                this.deleteTaskEntry(args);
                break;
            case "addsubtask":
                this.addSubTask();
                break;
            case "importtask":
                if (this.getModel().getEntryRowCount(TASK_ENTRY) > 0) {
                    this.getView().showConfirm(ResManager.loadKDString("导入任务将追加到现有任务之后，是否继续？",
                            "MasterPlanEditPlugin_1", "pccs-placs-formplugin", new Object[0]),
                            MessageBoxOptions.YesNo, new ConfirmCallBackListener("importtask", this));
                } else {
                    this.importTaskOperation();
                }
                break;
            default:
                break;
        }
    }

    private int[] selectedRows() {
        Object grid = this.getView().getControl(TASK_ENTRY);
        int[] rows = grid instanceof EntryGrid ? ((EntryGrid) grid).getSelectRows() : null;
        if (rows == null || rows.length == 0) {
            int current = this.getModel().getEntryCurrentRowIndex(TASK_ENTRY);
            rows = current < 0 ? new int[0] : new int[]{current};
        }
        return rows;
    }

    protected void setEntryTaskBelongTypeAndTaskSource() {
    }

    protected void upgradeOperation(int[] selRows) {
    }

    protected void downgradeOperation(int[] selRows) {
    }

    protected void deleteTaskEntry(BeforeDoOperationEventArgs args) {
    }

    /**
     * Refuses (with an exception) the deletion of rows that are completed or hold a level-1 WBS link; they must stay
     * even when they are reached as children of a selected row.
     */
    protected void deleteTaskCheck(int[] selRows) {
        for (int row : selRows) {
            DynamicObject task = this.getModel().getEntryRowEntity(TASK_ENTRY, row);
            BigDecimal percent = task.containsProperty("percent") ? task.getBigDecimal("percent") : null;
            if (percent != null && percent.compareTo(BigDecimal.valueOf(100)) == 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%s行任务已完成，不允许删除。",
                        "MasterPlanEditPlugin_4", "pccs-placs-formplugin", new Object[0]), row + 1));
            }
            DynamicObject wbs = task.containsProperty("wbs") ? task.getDynamicObject("wbs") : null;
            if (wbs != null && wbs.getInt("level") == 1) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%s行任务为WBS数据，无法删除。",
                        "MasterPlanEditPlugin_5", "pccs-placs-formplugin", new Object[0]), row + 1));
            }
        }
    }

    /** Clears predecessor, logical and lag of every row whose predecessor is one of the keys. */
    protected void deletePreTask(Set<String> pks) {
        DynamicObjectCollection rows = this.getModel().getEntryEntity(TASK_ENTRY);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject preTask = rows.get(i).getDynamicObject("pretask");
            if (preTask != null && pks.contains(preTask.getPkValue().toString())) {
                this.getModel().beginInit();
                this.getModel().setValue("pretask", null, i);
                this.getModel().setValue("logical", null, i);
                this.getModel().setValue("relativeduration", null, i);
                this.getModel().endInit();
            }
        }
    }

    /** pid, level and isleaf of the task rows follow from the rows left. */
    protected void rebuildTreeStructure() {
        DynamicObjectCollection rows = this.getModel().getEntryEntity(TASK_ENTRY);
        TreeEntryUtils.refreshTree(rows);
        this.getModel().updateEntryCache(rows);
    }

    /**
     * After a deletion every parent spans its remaining children again: the earliest child start, the latest child
     * end (and target finish), worked out from the deepest rows up; the plan counts as changed.
     */
    protected void afterDeleteTask() {
        DynamicObjectCollection rows = this.getModel().getEntryEntity(TASK_ENTRY);
        this.getModel().beginInit();
        for (int i = rows.size() - 1; i >= 0; i--) {
            long id = PlacsPluginHelper.pk(rows.get(i).getPkValue());
            for (String field : new String[]{"planstarttime", "planendtime", "aimfinishtime"}) {
                Date value = null;
                for (DynamicObject child : rows) {
                    Date date = PlacsPluginHelper.pk(child.get("pid")) == id ? child.getDate(field) : null;
                    if (date != null && (value == null
                            || ("planstarttime".equals(field) ? date.before(value) : date.after(value)))) {
                        value = date;
                    }
                }
                if (value != null) {
                    this.getModel().setValue(field, value, i);
                }
            }
        }
        this.getModel().endInit();
        this.getModel().setDataChanged(true);
    }

    /**
     * Adds a child row under the current row, at the end of its branch. A parent cannot stay a predecessor: when the
     * new parent is the predecessor of other rows the user is asked ("newTaskConfirm") whether to clear those links
     * or to drop the new row.
     */
    private void addSubTask() {
        int current = this.getModel().getEntryCurrentRowIndex(TASK_ENTRY);
        DynamicObjectCollection rows = this.getModel().getEntryEntity(TASK_ENTRY);
        if (current < 0 || current >= rows.size()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要添加子任务的行。", "MasterPlanEditPlugin_6",
                    "pccs-placs-formplugin", new Object[0]));
            return;
        }
        DynamicObject parent = rows.get(current);
        List<Integer> branch = PlacsPluginHelper.descendants(rows, current);
        int insertAt = branch.isEmpty() ? current + 1 : branch.get(branch.size() - 1) + 1;
        int newIndex = this.getModel().createNewEntryRow(TASK_ENTRY);
        DynamicObject child = rows.remove(newIndex);
        child.set("pid", parent.getPkValue());
        rows.add(insertAt, child);
        TreeEntryUtils.refreshTree(rows);
        this.getModel().updateEntryCache(rows);
        this.getModel().setEntryCurrentRowIndex(TASK_ENTRY, insertAt);
        Object grid = this.getView().getControl(TASK_ENTRY);
        if (grid instanceof EntryGrid) {
            ((EntryGrid) grid).selectRows(new int[]{insertAt}, insertAt);
        }
        this.getView().updateView(TASK_ENTRY);
        String parentId = parent.getPkValue().toString();
        boolean isPreTask = rows.stream().map(row -> row.getDynamicObject("pretask"))
                .anyMatch(pre -> pre != null && parentId.equals(pre.getPkValue().toString()));
        if (isPreTask) {
            this.getView().showConfirm(ResManager.loadKDString("上级任务是其他任务的前置任务，添加子任务将清除该前置关系，是否继续？",
                    "MasterPlanEditPlugin_7", "pccs-placs-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener("newTaskConfirm"));
        }
    }

    // ------------------------------------------------------------------ projects

    /** The major type record of main plans (plantype MAINPLAN), null when there is none. */
    protected DynamicObject getMasterPlanType() {
        return BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(this.getAppId(), "majortype"), "id,name,number,plantype",
                new QFilter[]{new QFilter("plantype", "=", PlanTypeEnum.MAINPLAN.getValue())});
    }

    protected void showProjectList() {
    }

    /** Puts the project on the plan (without a new change event) and names the plan after it. */
    protected void switchProject(Object projectPk) {
        if (projectPk == null) {
            return;
        }
        DynamicObject project = BusinessDataServiceHelper.loadSingle(projectPk, "bd_project");
        if (project == null) {
            return;
        }
        this.getModel().beginInit();
        DynamicObject current = (DynamicObject) this.getModel().getValue("project");
        if (current == null || PlacsPluginHelper.pk(current.getPkValue()) != PlacsPluginHelper.pk(projectPk)) {
            this.getModel().setValue("project", project.getPkValue());
        }
        if (this.getModel().getDataEntity().containsProperty("billname")) {
            ILocaleString projectName = project.getLocaleString("name");
            String name = projectName == null ? "" : projectName.getLocaleValue();
            DynamicObject planType = this.getMasterPlanType();
            if (planType != null && planType.getLocaleString("name") != null) {
                name = name + planType.getLocaleString("name").getLocaleValue();
            }
            this.getModel().setValue("billname", name);
        }
        // A plan without an org takes the project's org (else the org that created the project).
        for (String orgField : new String[]{"org", "pmascreateorg"}) {
            if (this.getModel().getValue("org") == null && project.containsProperty(orgField) && project.get(orgField) != null) {
                this.getModel().setValue("org", project.getDynamicObject(orgField).getPkValue());
            }
        }
        this.getModel().endInit();
        this.getView().updateView();
    }

    // ------------------------------------------------------------------ import

    protected PlanTaskImpAndExpUtil getUtil() {
        return null;
    }

    /**
     * Opens the task import dialog of the app; its rows come back under the dialog's form id. The editor's import
     * util is put on the form's own custom parameter "impExpUtil" for the dialog.
     */
    protected void importTaskOperation() {
        String formId = MetaDataUtil.getEntityId(this.getAppId(), "taskimpdialog");
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        param.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().getFormShowParameter().setCustomParam("impExpUtil", this.getUtil());
        param.setCloseCallBack(new CloseCallBack(this, formId));
        this.getView().showForm(param);
    }

    /**
     * Imported rows may name a building ("building") of another project; such a reference is dropped so that the
     * rows only point at the plan project's records.
     */
    protected void dealErrorBuilding(Object returnData) {
        if (!(returnData instanceof DynamicObjectCollection)) {
            return;
        }
        Object projectId = this.projectId();
        for (DynamicObject row : (DynamicObjectCollection) returnData) {
            if (!row.containsProperty("building") || row.getDynamicObject("building") == null) {
                continue;
            }
            DynamicObject building = row.getDynamicObject("building");
            DynamicObject owner = building.containsProperty("project") ? building.getDynamicObject("project") : null;
            if (projectId == null || owner == null || PlacsPluginHelper.pk(owner.getPkValue()) != PlacsPluginHelper.pk(projectId)) {
                row.set("building", null);
            }
        }
    }

    // ------------------------------------------------------------------ callbacks

    private int indexOf(List<DynamicObject> rows, long id) {
        for (int i = 0; i < rows.size(); i++) {
            if (PlacsPluginHelper.pk(rows.get(i).getPkValue()) == id) {
                return i;
            }
        }
        return -1;
    }
}
