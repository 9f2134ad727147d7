// Stand-in for the planning base module's progress report form plug-in: only the members this project calls.
package kd.pccs.placs.formplugin;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.list.ListFilterParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pccs.placs.business.model.ProgressReportConstant;
import kd.pccs.placs.common.enums.PersonTypeEnum;
import kd.pccs.placs.common.enums.StatusEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.base.PlacsPluginHelper;
import kd.pmgt.pmbs.business.helper.project.ProjectF7FilterHelper;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;

/**
 * Base of the progress report form (entity taskreport) of one task. The custom parameters say the
 * mode: "taskId" with "addreport" (new report), "editreport" (pending report) or "viewPercent"
 * (read only). The form shows the task's earlier checked reports in "reportrecordentry" (taskreport,
 * historytask, resultdate, historypercent), its achievement rows in "achieveentity" and the tasks
 * assigned from it as a meeting in "resolutionentity" (resolutiontask). "percent" and "iscomplete"
 * follow each other: 100 percent is complete.
 */
public class ProgressReportFormPlugin extends AbstractBillPlugIn implements HyperLinkClickListener, BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit project = getControl("project");
        project.addBeforeF7SelectListener(this);
        EntryGrid records = getControl("reportrecordentry");
        records.addHyperClickListener(this);
    }

    /** The project picker gets the filters of setProjectListFilter. */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {
        if (arg.getProperty() != null && "project".equals(arg.getProperty().getName())) {
            for (QFilter filter : setProjectListFilter().getQFilters()) {
                addPickerFilter(arg, filter);
            }
        }
    }

    /** Filter of the project picker: enabled and checked projects. */
    protected ListFilterParameter setProjectListFilter() {
        ListFilterParameter parameter = new ListFilterParameter();
        parameter.getQFilters().add(ProjectF7FilterHelper.getProjectQFilter());
        return parameter;
    }

    /** Orgs where the current user may view this form. */
    protected List<Long> getAllPermOrgs() {
        return ProjectPermissionHelper.getAllPermOrgs(RequestContext.get().getUserId(), getAppId(),
                getView().getEntityId(), "view");
    }

    /** Pending report opened again: the stored values stay, the rows keep their attachments. */
    protected void editReport(Map customMap) {
        DynamicObject task = loadTask(customMap.get("taskId"));
        updateTips();
        hideSubmit(task);
        if (customMap.get("person") != null) {
            setFieldByPersonType(customMap.get("person"));
        }
        setAchievementEntry(task, "editchengguo");
        setReportRecordEntry(task);
        modifyPerson(task, "edit");
    }

    /** Read-only view of a report from the progress column of a list. */
    protected void viewPercent(Map customMap) {
        DynamicObject task = loadTask(customMap.get("taskId"));
        setReportRecordEntry(task);
        setAchievementEntry(task, "editchengguo");
        hideSubmit(task);
        getView().setEnable(Boolean.FALSE, "percent", "completetime", "iscomplete");
    }

    protected DynamicObject loadTask(Object taskId) {
        return BusinessDataServiceHelper.loadSingle(taskId, MetaDataUtil.getEntityId(getAppId(), "task"));
    }

    /** Tip on an overdue task: its planned end is before today and the report is below 100 percent. */
    protected void updateTips() {
        DynamicObject task = (DynamicObject) getModel().getValue("task");
        if (task == null) {
            return;
        }
        Date planEnd = task.getDate("planendtime");
        BigDecimal percent = (BigDecimal) getModel().getValue("percent");
        if (planEnd != null && planEnd.before(startOfToday())
                && (percent == null || percent.compareTo(new BigDecimal(100)) < 0)) {
            getView().showTipNotification(ResManager.loadKDString("任务已超期，请尽快完成。", "ProgressReportFormPlugin_0",
                    "pccs-placs-formplugin", new Object[0]));
        }
    }

    /** The submit button is hidden in view mode and for a task already at 100 percent. */
    protected void hideSubmit(DynamicObject task) {
        boolean done = task != null && task.getBigDecimal("percent") != null
                && task.getBigDecimal("percent").compareTo(new BigDecimal(100)) >= 0;
        if (done || getView().getFormShowParameter().getStatus() == OperationStatus.VIEW) {
            getView().setVisible(Boolean.FALSE, "bar_submit");
        }
    }

    protected void setFieldByPersonType(Object person) {
    }

    /**
     * History of the task: its checked reports, newest first, one row each with the report, the task,
     * the completion time (a link that opens the report) and the percent.
     */
    protected void setReportRecordEntry(DynamicObject task) {
        QFilter filter = new QFilter("task", "=", task.getPkValue())
                .and("billstatus", "=", StatusEnum.CHECKED.getValue());
        DynamicObject[] reports = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "taskreport"),
                ProgressReportConstant.AllProperty, new QFilter[]{filter}, "auditdate desc");
        getModel().deleteEntryData("reportrecordentry");
        for (DynamicObject report : reports) {
            int row = getModel().createNewEntryRow("reportrecordentry");
            getModel().setValue("taskreport", report.getPkValue(), row);
            getModel().setValue("historytask", task.getPkValue(), row);
            getModel().setValue("resultdate", report.getDate("completetime"), row);
            getModel().setValue("historypercent", report.getBigDecimal("percent"), row);
        }
        getView().updateView("reportrecordentry");
    }

    /** The history of a report opened from a history link. */
    protected void setHyperHuibaoJlEntry(DynamicObject task) {
        setReportRecordEntry(task);
    }

    /** iscomplete follows the percent of the report (100 is complete). */
    protected void isComplete(DynamicObject task) {
        BigDecimal percent = (BigDecimal) getModel().getValue("percent");
        getModel().setValue("iscomplete", percent != null && percent.compareTo(new BigDecimal(100)) >= 0);
    }

    /**
     * Records in which role the current user reports: responsible person, sharer or cooperation
     * person of the task (persontype, see PersonTypeEnum). type is "add" or "edit"; on edit a stored
     * role is kept.
     */
    protected void modifyPerson(DynamicObject task, String type) {
        Object stored = getModel().getValue("persontype");
        if ("edit".equals(type) && stored != null && !String.valueOf(stored).isEmpty()) {
            return;
        }
        long userId = RequestContext.get().getCurrUserId();
        String personType = null;
        if (PlacsPluginHelper.pk(task.get("responsibleperson")) == userId) {
            personType = PersonTypeEnum.RESPONSIBLEPERSON.getValue();
        } else if (PlacsPluginHelper.pk(task.get("sharer")) == userId) {
            personType = PersonTypeEnum.SHARER.getValue();
        } else if (task.containsProperty("multicooperationperson")) {
            for (DynamicObject row : task.getDynamicObjectCollection("multicooperationperson")) {
                if (PlacsPluginHelper.pk(row.get("fbasedataid")) == userId) {
                    personType = PersonTypeEnum.COOPERATIONPERSON.getValue();
                }
            }
        }
        if (personType != null) {
            getModel().setValue("persontype", personType);
        }
    }

    /** Rows of "resolutionentity": the tasks assigned from this task as a meeting (their meettask). */
    protected void showInputResolution() {
        DynamicObject task = (DynamicObject) getModel().getValue("task");
        getModel().deleteEntryData("resolutionentity");
        if (task == null) {
            return;
        }
        DynamicObject[] assigned = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "task"), "id",
                new QFilter[]{new QFilter("meettask", "=", task.getPkValue())});
        for (DynamicObject one : assigned) {
            int row = getModel().createNewEntryRow("resolutionentity");
            getModel().setValue("resolutiontask", one.getPkValue(), row);
        }
        getView().updateView("resolutionentity");
    }

    protected void setAchievementEntry(DynamicObject task, String key) {
    }

    /** Copies one result document into row rowIndex of "achieveentity". */
    protected void setAchievementEntry(DynamicObject cg, int rowIndex) {
        getModel().setValue("resultname", cg.get("resultname"), rowIndex);
        getModel().setValue("force", cg.get("force"), rowIndex);
        getModel().setValue("desc", cg.get("resultdescription"), rowIndex);
        getModel().setValue("frequency", cg.get("frequency"), rowIndex);
        getModel().setValue("resultid", cg.getPkValue(), rowIndex);
        getModel().setValue("attachtype", cg.get("attachtype"), rowIndex);
        getModel().setValue("templatefile", cg.get("templatefile"), rowIndex);
    }

    /** "percent" and "iscomplete" follow each other: 100 percent is complete, a complete report is 100 percent. */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("iscomplete".equals(key)) {
            Object complete = e.getChangeSet()[0].getNewValue();
            BigDecimal percent = (BigDecimal) getModel().getValue("percent");
            if (Boolean.TRUE.equals(complete) && (percent == null || percent.compareTo(new BigDecimal(100)) != 0)) {
                getModel().setValue("percent", new BigDecimal(100));
            }
        } else if ("percent".equals(key)) {
            BigDecimal percent = (BigDecimal) getModel().getValue("percent");
            boolean complete = percent != null && percent.compareTo(new BigDecimal(100)) >= 0;
            if (!Boolean.valueOf(complete).equals(getModel().getValue("iscomplete"))) {
                getModel().setValue("iscomplete", complete);
            }
        }
    }

    /** The history grid's links ("resultdate") come here; subclasses handle them and the other grid links. */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
    }

    /** The application of the form (see PlacsPluginHelper.appId). */
    public String getAppId() {
        return PlacsPluginHelper.appId(getView());
    }

    private static Date startOfToday() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** Adds the filter to the picker's list (its list filter parameter). */
    protected static void addPickerFilter(BeforeF7SelectEvent event, QFilter filter) {
        ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter().getQFilters().add(filter);
    }
}
