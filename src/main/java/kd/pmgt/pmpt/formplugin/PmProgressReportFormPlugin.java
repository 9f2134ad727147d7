/*
 * Fills a progress report form for a single task, driven by the task id and a mode flag in the
 * form's custom parameters. afterBindData picks the mode, fills the task, percent, completion time
 * and achievement rows from the stored task and its latest checked report, then sets the percent
 * field's minimum to that report's percent. The project picker only lists projects the user may
 * view through the master plan entity. Hyperlink clicks in the achievement and meeting document
 * grids either open a linked report or download template files. Achievement rows are rebuilt from
 * the task's result document entries only when the task carries the result transaction type;
 * otherwise the plain attachment panel is shown.
 */
package kd.pmgt.pmpt.formplugin;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pccs.placs.business.model.ProgressReportConstant;
import kd.pccs.placs.common.enums.TransactionTypeEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.ProgressReportFormPlugin;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;

import pmgt.pmpt.business.PmPlanAchieveHelper;

/**
 * 项目进展报告插件
 *
 */
public class PmProgressReportFormPlugin extends ProgressReportFormPlugin {

    /**
     * Both entry grids are registered here so that hyperLinkClick receives link clicks from the
     * achievement rows and from the meeting document rows.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid achieveentity = this.getControl("achieveentity");
        achieveentity.addHyperClickListener(this);
        EntryGrid taskresultdocentry = this.getControl("taskresultdocentry");
        taskresultdocentry.addHyperClickListener(this);
    }

    /**
     * Keeps the parent's filter and adds an id-in clause. The clause lists the projects the user
     * may view in the master plan entity across all permitted orgs, so the picker offers only
     * those projects.
     */
    @Override
    protected ListFilterParameter setProjectListFilter() {
        ListFilterParameter listFilterParameter = super.setProjectListFilter();
        DynamicObject[] permProjects = ProjectPermissionHelper.getPermProjectByStatus(getAllPermOrgs(), true, MetaDataUtil.getEntityId(getAppId(), "masterplan"), "view", null);

        // Only primary keys are collected, because the added clause matches on the project id
        // column.
        List<Object> projectList = Arrays.stream(permProjects).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        listFilterParameter.getQFilters().add(new QFilter("id", "in", projectList));
        return listFilterParameter;
    }

    /**
     * Fills a new report from the task named by customMap "taskId". The percent comes from the
     * task's project status when it has one, else from the task's own percent.
     */
    protected void addReport(Map customMap) {
        Object taskId = customMap.get("taskId");
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, MetaDataUtil.getEntityId(getAppId(), "task"));
        this.getModel().setValue("task", task.getPkValue());
        BigDecimal percentValue;
        DynamicObject projectStatus = task.getDynamicObject("projectstatus");
        if (null == projectStatus) {
            percentValue = task.getBigDecimal("percent");
        } else {
            percentValue = projectStatus.getBigDecimal("statuspercent");
        }
        this.getModel().setValue("percent", percentValue);
        // Together these filters select the checked report flagged latest for this task. Only the
        // first result, at index 0, is used; with no such report the task's planned end becomes
        // the completion time.
        QFilter latestFilter = new QFilter("latest", "=", '1');
        QFilter taskIdFilter = new QFilter("task", "=", task.getPkValue());
        QFilter taskReportStatusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        QFilter[] filters = new QFilter[]{taskIdFilter, taskReportStatusFilter, latestFilter};
        DynamicObject[] taskReportObjs = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(getAppId(), "taskreport"), ProgressReportConstant.AllProperty, filters);

        if (null != taskReportObjs && taskReportObjs.length > 0) {
            this.getModel().setValue("completetime", taskReportObjs[0].getDate("completetime"));
        } else {
            this.getModel().setValue("completetime", task.getDate("planendtime"));
        }
        this.updateTips();
        this.hideSubmit(task);
        // Field locking by person type runs only when the caller passed a "person" entry.
        if (null != customMap.get("person")) {
            setFieldByPersonType(customMap.get("person"));
        }
        // A literal null cannot bind to int, so this calls the String overload. Because the key is
        // not "editchengguo", it takes the branch that rebuilds achievement rows without carrying
        // any attachments over.
        setAchievement(task, null);
        this.setReportRecordEntry(task);
        this.isComplete(task);
        this.modifyPerson(task, "add");
        this.getView().setVisible(Boolean.FALSE, new String[]{"achieverecord"});
    }

    /**
     * A "resultdate" click opens the report stored in that row read-only, in a new main tab. The
     * "hyper" entry is the flag afterBindData checks to take its view branch. The two template
     * columns download files via the helper, each naming its own grid and attach-type field.
     */
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        if (StringUtils.equalsIgnoreCase(fieldName, "resultdate")) {
            Object taskreportId = this.getModel().getValue("taskreport", rowIndex);
            Object taskId = this.getModel().getValue("historytask", rowIndex);
            HashMap<String, Object> map = new HashMap<>();
            map.put("formId", MetaDataUtil.getEntityId(getAppId(), "taskreport"));
            map.put("pkId", taskreportId);
            map.put("taskId", taskId);
            map.put("hyper", taskId);

            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(showParameter);
        } else if (StringUtils.equalsIgnoreCase(fieldName, "templatefile")) {
            //日常成果下载操作
            PmPlanAchieveHelper.downLoadTemplateFile(getView(), "achieveentity", "attachtype");
        } else if (StringUtils.equalsIgnoreCase(fieldName, "meettemplatefile")) {
            //会议文档下载操作
            PmPlanAchieveHelper.downLoadTemplateFile(getView(), "taskresultdocentry", "meetattachtype");
        }
    }

    /**
     * 配置成果数据
     */

    private void setAchievement(DynamicObject task, String key) {
        // showResultEntry becomes true if any of the task's transaction types loads with the
        // RESULT number. Each type is loaded separately, so a task with three types issues three
        // loads.
        boolean showResultEntry = false;
        DynamicObjectCollection txCollections = task.getDynamicObjectCollection("transactiontype");
        for (DynamicObject tx : txCollections) {
            Long baseDataId = tx.getLong("fbasedataid_id");
            DynamicObject txType = BusinessDataServiceHelper.loadSingle(baseDataId, MetaDataUtil.getEntityId(getAppId(), "transactiontype"));
            if (Objects.equals(TransactionTypeEnum.RESULT.getValue(), txType.get("number"))) {
                showResultEntry = true;
            }
        }
        // For a result-type task the achievement panel replaces the attachment panel, and
        // achieveentity is rebuilt from the task's taskresultdocentry rows.
        if (showResultEntry) {
            getView().setVisible(Boolean.TRUE, new String[]{"advconap"});
            getView().setVisible(Boolean.FALSE, new String[]{"attachmentpanel"});
            DynamicObjectCollection taskDocEntry = task.getDynamicObjectCollection("taskresultdocentry");
            if (StringUtils.equals(key, "editchengguo")) {
                // Existing rows are indexed by resultid before the grid is cleared, so each
                // rebuilt row can take back the attachments of the old row with the same result
                // id. Example: old rows 10 and 11, task docs 10 and 12 give new rows 10, with its
                // attachments, and 12, with none. If two old rows share an id, the later one wins.
                DynamicObjectCollection oldEntries = this.getModel().getEntryEntity("achieveentity");
                Map<String, DynamicObject> map = new HashMap<>();
                for (DynamicObject entry : oldEntries) {
                    map.put(entry.get("resultid").toString(), entry);
                }
                this.getModel().deleteEntryData("achieveentity");
                for (DynamicObject taskDoc : taskDocEntry) {
                    int rowIndex = this.getModel().createNewEntryRow("achieveentity");
                    DynamicObject newEntry = this.getModel().getEntryRowEntity("achieveentity", rowIndex);
                    newEntry.set("resultname", taskDoc.get("resultname"));
                    newEntry.set("force", taskDoc.get("force"));
                    newEntry.set("desc", taskDoc.get("resultdescription"));
                    newEntry.set("frequency", taskDoc.get("frequency"));
                    newEntry.set("resultid", taskDoc.getPkValue());
                    newEntry.set("attachtype", taskDoc.get("attachtype"));
                    newEntry.set("templatefile", taskDoc.get("templatefile"));
                    // Only result documents that already had a row get attachments; new ones start
                    // empty.
                    if (null != map.get(taskDoc.getPkValue().toString())) {
                        DynamicObject oldEntry = map.get(taskDoc.getPkValue().toString());
                        newEntry.set("attachmentfield", oldEntry.getDynamicObjectCollection("attachmentfield"));
                    }
                }
            } else {
                this.getModel().deleteEntryData("achieveentity");
                for (DynamicObject taskDoc : taskDocEntry) {
                    int rowIndex = this.getModel().createNewEntryRow("achieveentity");
                    // The int argument selects the overload that writes each field through the
                    // model for that row.
                    setAchievement(taskDoc, rowIndex);
                }
            }
            // Refreshes the grid so rows built directly on entities or through the model are
            // displayed.
            this.getView().updateView("achieveentity");
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"advconap"});
            getView().setVisible(Boolean.TRUE, new String[]{"attachmentpanel"});
        }
    }

    /**
     * Copies one result document into row rowIndex of achieveentity. Its resultdescription goes
     * into desc and its primary key into resultid, which later "editchengguo" rebuilds use to
     * match old rows.
     */
    protected void setAchievement(DynamicObject taskDoc, int rowIndex) {
        this.getModel().setValue("resultname", taskDoc.get("resultname"), rowIndex);
        this.getModel().setValue("force", taskDoc.get("force"), rowIndex);
        this.getModel().setValue("desc", taskDoc.get("resultdescription"), rowIndex);
        this.getModel().setValue("frequency", taskDoc.get("frequency"), rowIndex);
        this.getModel().setValue("resultid", taskDoc.getPkValue(), rowIndex);
        this.getModel().setValue("attachtype", taskDoc.get("attachtype"), rowIndex);
        this.getModel().setValue("templatefile", taskDoc.get("templatefile"), rowIndex);
    }


    /**
     * The cast unboxes, so person must be an Integer; any other type throws ClassCastException.
     * A cooperation person gets iscomplete, percent and completetime disabled and not required. Any
     * other value only marks percent and completion time as required.
     */
    protected void setFieldByPersonType(Object person) {
        int personType = (int) person;
        FieldEdit completeTime = getView().getControl("completetime");
        FieldEdit percent = getView().getControl("percent");
        if (personType == PmTaskBasicDataPlugin.COOPERATE_PERSONTYPE) {
            getView().setEnable(Boolean.FALSE, new String[]{"iscomplete", "percent", "completetime"});
            percent.setMustInput(false);
            completeTime.setMustInput(false);
        } else {
            percent.setMustInput(true);
            completeTime.setMustInput(true);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change entry's row and new value are read, so a batch change acts on its
        // first row alone.
        ChangeData changeSet = e.getChangeSet()[0];
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        String key = e.getProperty().getName();
        Object newValue = changeSet.getNewValue();
        //属性值发生变化的字段及对应的值
        switch (key) {
            // A newly chosen meeting attachment type sets the template file in the same
            // taskresultdocentry row via the helper.
            case "meetattachtype":
                DynamicObject attachType = (DynamicObject) newValue;
                // 设置模板文件
                PmPlanAchieveHelper.setTemplateFile(this.getView(), rowIndex, "meettemplatefile", attachType,
                        "resultname1", "taskresultdocentry");
                break;
            default:
                break;
        }
    }

    /**
     * Mirrors setAchievement, with two differences in the "editchengguo" rebuild. Old attachments
     * are reloaded one by one and appended to the new row. The rebuilt rows do not take attachtype
     * or templatefile.
     */
    protected void setAchievementEntry(DynamicObject task, String key) {
        boolean showResultEntry = false;
        DynamicObjectCollection txCollections = task.getDynamicObjectCollection("transactiontype");
        for (DynamicObject tx : txCollections) {
            Long baseDataId = tx.getLong("fbasedataid_id");
            DynamicObject txType = BusinessDataServiceHelper.loadSingle(baseDataId, MetaDataUtil.getEntityId(getAppId(), "transactiontype"));
            if (Objects.equals(TransactionTypeEnum.RESULT.getValue(), txType.get("number"))) {
                showResultEntry = true;
            }
        }
        if (showResultEntry) {
            getView().setVisible(Boolean.TRUE, new String[]{"advconap"});
            getView().setVisible(Boolean.FALSE, new String[]{"attachmentpanel"});
            DynamicObjectCollection taskDocEntry = task.getDynamicObjectCollection("taskresultdocentry");
            if (StringUtils.equals(key, "editchengguo")) {
                DynamicObjectCollection oldEntries = this.getModel().getEntryEntity("achieveentity");
                Map<String, DynamicObject> map = new HashMap<>();
                for (DynamicObject entry : oldEntries) {
                    map.put(entry.get("resultid").toString(), entry);
                }
                this.getModel().deleteEntryData("achieveentity");
                for (DynamicObject taskDoc : taskDocEntry) {
                    int rowIndex = this.getModel().createNewEntryRow("achieveentity");
                    DynamicObject newEntry = this.getModel().getEntryRowEntity("achieveentity", rowIndex);
                    newEntry.set("resultname", taskDoc.get("resultname"));
                    newEntry.set("force", taskDoc.get("force"));
                    newEntry.set("desc", taskDoc.get("resultdescription"));
                    newEntry.set("frequency", taskDoc.get("frequency"));
                    newEntry.set("resultid", taskDoc.getPkValue());
                    //逐个复制原分录的附件
                    if (null != map.get(taskDoc.getPkValue().toString())) {
                        DynamicObject oldEntry = map.get(taskDoc.getPkValue().toString());
                        DynamicObjectCollection oldAttachments = oldEntry.getDynamicObjectCollection("attachmentfield");
                        DynamicObjectCollection newAttachments = newEntry.getDynamicObjectCollection("attachmentfield");
                        for (DynamicObject dynamicObject : oldAttachments) {
                            // Each old attachment item holds the attachment under fbasedataid, and
                            // its id drives the reload from bd_attachment.
                            long attachId = dynamicObject.getDynamicObject("fbasedataid").getLong("id");
                            DynamicObject attachmentObj = BusinessDataServiceHelper.loadSingle(attachId, "bd_attachment");
                            // An attachment that no longer loads is dropped instead of being
                            // copied.
                            if (attachmentObj != null) {
                                DynamicObject item = newAttachments.addNew();
                                item.set("fbasedataid", attachmentObj);
                            }
                        }
                    }
                }
            } else {
                this.getModel().deleteEntryData("achieveentity");
                for (DynamicObject taskDoc : taskDocEntry) {
                    int rowIndex = this.getModel().createNewEntryRow("achieveentity");
                    setAchievementEntry(taskDoc, rowIndex);
                }
            }
            this.getView().updateView("achieveentity");
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"advconap"});
            getView().setVisible(Boolean.TRUE, new String[]{"attachmentpanel"});
        }
    }

    /**
     * At most one mode runs, tested in the order addreport, editreport, viewPercent, hyper, and
     * each needs taskId too. Example: taskId 5 with both editreport and hyper runs only
     * editReport; with no taskId no mode runs.
     */
    public void afterBindData(EventObject e) {
        FormShowParameter param = this.getView().getFormShowParameter();
        Map customMap = param.getCustomParams();
        Object taskIdValue = customMap.get("taskId");
        if (null != taskIdValue && null != customMap.get("addreport")) {
            addReport(customMap);
        }
        //编辑
        else if (null != taskIdValue && null != customMap.get("editreport")) {
            editReport(customMap);
        }
        //查看进度明细
        else if (null != taskIdValue && null != customMap.get("viewPercent")) {
            viewPercent(customMap);
        } else if (null != taskIdValue && null != customMap.get("hyper")) {
            // The hyper mode shows an existing report: it fills the report history, submit state
            // and tips. It then rebuilds achievement rows in "editchengguo" mode, so each row
            // keeps the attachments already on it.
            DynamicObject task = BusinessDataServiceHelper.loadSingle(taskIdValue, MetaDataUtil.getEntityId(getAppId(), "task"));
            setHyperHuibaoJlEntry(task);
            this.hideSubmit(task);
            this.updateTips();
            this.getView().setVisible(Boolean.FALSE, new String[]{"achieverecord"});
            //查看成果页签
            setAchievementEntry(task, "editchengguo");
        }
        // This runs in every mode. When resolutionentity ends up with no rows, the assignment
        // panels are hidden.
        showInputResolution();
        if (this.getModel().getEntryRowCount("resolutionentity") <= 0) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"assigntaskpanel", "advconap11"});
        }
        // Cleared after every default above is written, so those values do not count as user
        // changes.
        this.getModel().setDataChanged(false);
        //以最新已审核汇报的完成百分比作为下限
        if (taskIdValue != null) {
            DynamicObject latestReportRecord = getLatestTaskReportRecord(taskIdValue);
            if (latestReportRecord != null) {
                String minValue = latestReportRecord.getString("percent");
                Map<String, Object> items = new HashMap<>(1);
                items.put("min", minValue);
                Map<String, Object> params = new HashMap<>(1);
                params.put("item", items);
                this.getView().updateControlMetadata("percent", params);
            }
        }
    }

    /**
     * Returns the checked report flagged latest for the task, or null if there is none. The id's
     * text must parse as a long, otherwise NumberFormatException is thrown.
     */
    private DynamicObject getLatestTaskReportRecord(Object id) {
        QFilter filters = new QFilter("task", "=", Long.parseLong(id.toString())).and("latest", "=", '1')
                .and("billstatus", "=", kd.pccs.placs.common.enums.StatusEnum.CHECKED.getValue());
        return BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(), "taskreport"),
                ProgressReportConstant.AllProperty, new QFilter[]{filters});
    }
}
