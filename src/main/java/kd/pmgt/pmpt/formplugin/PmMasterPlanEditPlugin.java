/*
 * Edits a project master plan whose task rows form a tree, on top of the shared master-plan
 * editor. When the project changes, the task rows are rebuilt from the project's level-1 checked
 * and enabled WBS records, or from its project-status stages if it has none. When a temporarily
 * saved plan opens, progress is resynced from those sources and missing WBS tasks are appended.
 * Each picker (F7) is narrowed per field in beforeF7Select, and dialogs report back to
 * closedCallBack by action id. The page-cache keys "projectPk" and "oldProject" carry a pending
 * project switch from propertyChanged to confirmCallBack.
 */
package kd.pmgt.pmpt.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.org.model.EnableEnum;
import kd.bos.org.model.StatusEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pccs.placs.business.callback.CallBackStrategy;
import kd.pccs.placs.business.operation.OperationStrategy;
import kd.pccs.placs.business.utils.task.DealWithEntryDataUtils;
import kd.pccs.placs.business.utils.task.MultiCooperationPersonUtils;
import kd.pccs.placs.business.utils.task.PlanTaskImpAndExpUtil;
import kd.pccs.placs.business.utils.task.TaskUtil;
import kd.pccs.placs.business.utils.task.TreeEntryUtils;
import kd.pccs.placs.common.enums.TaskTypeEnum;
import kd.pccs.placs.common.enums.TransactionTypeEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.MasterPlanEditPlugin;
import kd.pmgt.pmbs.business.helper.UserOrgRangeHelper;
import kd.pmgt.pmbs.common.enums.CompletionStatusEnum;
import kd.pmgt.pmbs.common.enums.PlanTypeEnum;
import kd.pmgt.pmbs.common.enums.ProjectStageEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.utils.DateUtil;
import kd.pmgt.pmbs.common.utils.OrgTreeUtils;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;

import org.apache.commons.collections4.CollectionUtils;

import pmgt.pmpt.business.PmPlanAchieveHelper;
import pmgt.pmpt.business.PmPlanTaskImpAndExpUtil;

/**
 * 计划表编辑界面插件
 */
public class PmMasterPlanEditPlugin extends MasterPlanEditPlugin {
    /**
     * Callback id that deleteTaskEntry passes to its
     * confirm boxes and that confirmCallBack matches when deleting rows.
     */
    private static final String DELETE_TASK_CONFIRM = "deleteTaskConfirm";
    /**
     * Callback id matched case-insensitively in confirmCallBack: Yes clears the pre-task links
     * that point at the parents of the selected rows, and any other answer deletes the selected
     * rows.
     */
    private static final String NEW_TASK_CONFIRM = "newTaskConfirm";

    /**
     * Runs before the first binding, so the header org is already set when the parent binding
     * logic and the calendar helpers below read "org".
     */
    @Override
    public void beforeBindData(EventObject e) {
        //设置默认组织参数对象，该参数对象不一定填充有值
        String orgId = (String) this.getView().getFormShowParameter().getCustomParam("orgId");
        // The "orgId" custom parameter arrives as a string and is only applied when it is
        // non-empty; a non-numeric value makes Long.parseLong throw.
        if (StringUtils.isNotEmpty(orgId)) {
            getModel().setValue("org", Long.parseLong(orgId));
        }
        super.beforeBindData(e);
    }

    /**
     * App code passed to MetaDataUtil.getEntityId/getDT and to TaskUtil, so every entity id built
     * here ("task", "majortype", "transactiontype", "reporttaskview" and others) and every
     * calendar lookup is resolved inside this app.
     */
    public String getAppId() {
        return "pmpt";
    }

    /**
     * Runs super first so the parent's listeners stay registered, then routes four person and
     * department pickers to beforeF7Select.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit assigner = this.getControl("assigner");
        assigner.addBeforeF7SelectListener(this);
        BasedataEdit responsiblePerson = this.getControl("responsibleperson");
        responsiblePerson.addBeforeF7SelectListener(this);
        BasedataEdit multiCooperationPerson = this.getControl("multicooperationperson");
        multiCooperationPerson.addBeforeF7SelectListener(this);
        BasedataEdit responsibleDept = this.getControl("responsibledept");
        responsibleDept.addBeforeF7SelectListener(this);
        // Hyperlink clicks in the result-document grid reach hyperLinkClick, which downloads the
        // template file of the clicked row.
        EntryGrid entryGrid = this.getControl("taskresultdocentry");
        entryGrid.addHyperClickListener(this);
    }

    /**
     * Builds the list of tasks that the current row may take as its predecessor. A candidate must
     * be a named leaf row other than the current row, and it must not already have the current row
     * as its predecessor. getPreTaskLinkSet then collects further dependent rows, which are
     * subtracted. Example: current row A, leaf B whose pretask is A, leaf C, and non-leaf D: only
     * C survives the stream filter. The result becomes an "id in" filter ordered by taskseq.
     */
    protected void settingPreTaskFilter(ListShowParameter param) {
        DynamicObjectCollection taskEntries = this.getModel().getEntryEntity("taskentity");
        int selectIndex = this.getModel().getEntryCurrentRowIndex("taskentity");
        DynamicObject selectEntry = this.getModel().getEntryRowEntity("taskentity", selectIndex);
        //存在子任务的任务不能选择
        // 1、排除自身
        // 2、排除父任务
        Set<Object> taskIds = taskEntries.stream()
                .filter(entry -> !StringUtils.isEmpty(entry.getString("name")) &&
                        !entry.getPkValue().equals(selectEntry.getPkValue()) &&
                        entry.getBoolean("isleaf") &&
                        (entry.getDynamicObject("pretask") == null || (entry.getDynamicObject("pretask") != null &&
                                !entry.getDynamicObject("pretask").getPkValue().equals(selectEntry.getPkValue()))))
                .map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        //将前置任务为当前行或者存在依赖与当前行的任务排除
        Set<Object> excludeTaskIds = new HashSet<>();
        // The chain lookup gets the full, unfiltered entry list, so it can follow links through
        // rows the stream filter already dropped.
        getPreTaskLinkSet(taskEntries, selectEntry, excludeTaskIds);
        taskIds.removeAll(excludeTaskIds);
        // setFilter replaces the list's filter with this id set; it does not add to it.
        ListFilterParameter parameter = param.getListFilterParameter();
        QFilter filter = new QFilter("id", "in", taskIds);
        parameter.setFilter(filter);
        parameter.setOrderBy("taskseq");

    }

    /**
     * Dispatches on the field being picked. The header project is read once up front because the
     * specialtype branch and the person branches both need it. Each branch only adds filters or
     * changes picker options; only the pretask click path cancels the default picker.
     */
    public void beforeF7Select(BeforeF7SelectEvent arg) {
        String propName = arg.getProperty().getName();
        Object project = this.getModel().getValue("project");
        // All branches treat the picker's show parameter as a list parameter, so the fields
        // handled here must open list-style pickers.
        ListShowParameter param = (ListShowParameter) arg.getFormShowParameter();
        // The project picker keeps enabled, checked projects, drops four closed or suspended
        // statuses, and hides projects that already have a master plan of the main-plan major
        // type.
        if (propName.equals("project")) {
            List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
            qFilters.add(new QFilter("enable", "=", EnableEnum.Enable));
            qFilters.add(new QFilter("status", "=", StatusEnum.Checked));
            List<String> excludeStatusIds = new ArrayList<>();
            excludeStatusIds.add(ProjectStatusEnum.BUSSINESS_CLOSE.getId());
            excludeStatusIds.add(ProjectStatusEnum.FINANCIAL_CLOSE.getId());
            excludeStatusIds.add(ProjectStatusEnum.SUSPEND.getId());
            excludeStatusIds.add(ProjectStatusEnum.QUIT.getId());
            // The status enum ids are strings, while prostatus is compared as long ids, so the
            // list is converted to a long array before the not-in filter.
            QFilter proStatusFilter=new QFilter("prostatus", "not in", kd.pmgt.pmbs.common.utils.StringUtils.stringArrToLongArr(excludeStatusIds.toArray(new String[0])));
            qFilters.add(proStatusFilter);
            //排除已创建主计划的项目
            QFilter filter = new QFilter("plantype", "=", PlanTypeEnum.MAINPLAN.getValue());
            // The major-type record whose plantype equals MAINPLAN identifies main plans; its id
            // selects the existing pmpt_masterplan bills, and their projects are then excluded.
            DynamicObject planType = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(), "majortype"), "", new QFilter[]{filter});
            QFilter majorTypeFilter = new QFilter("majortype", "=", planType.getPkValue());
            DynamicObjectCollection masterPlans = QueryServiceHelper.query("pmpt_masterplan", "id,project", new QFilter[]{majorTypeFilter});
            List<Long> planProIds = masterPlans.stream().map(o -> o.getLong("project")).collect(Collectors.toList());
            // The not-in filter is only added when at least one project already has a main plan,
            // so an empty list adds nothing.
            if (planProIds.size() > 0) {
                qFilters.add(new QFilter("id", "not in", planProIds));
            }
        } else if ("pretask".equals(propName)) {
            //单据未保存时先保存
            boolean isFromDb = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
            if (!isFromDb) {
                this.getView().invokeOperation("save");
                this.getModel().updateCache();
            }
            // 区分编辑单元格和点击F7按钮的显示条件
            if (!arg.getSourceMethod().equals("click")) {
                // When the field is typed into rather than clicked, the parent overload that takes
                // the event applies the filter to the inline lookup and the custom list is not
                // opened.
                settingPreTaskFilter(arg);
                return;
            }
            //点击F7
            showTaskF7(arg);
        } else if (StringUtils.equals("specialtype", propName)) {
            this.beforeSpecialTypeSelected(arg, project);
        } else if (StringUtils.equals("responsibledept", propName)) {
            DynamicObjectCollection taskEntries = getModel().getEntryEntity("taskentity");
            int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("taskentity");
            DynamicObject taskRow = taskEntries.get(entryCurrentRowIndex);
            DynamicObject responsibleperson = taskRow.getDynamicObject("responsibleperson");
            if (responsibleperson != null) {
                List<Long> deptList = UserServiceHelper.getUserDepartment(Long.parseLong(responsibleperson.getPkValue().toString()), false);
                param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", deptList));
            } else {
                //按当前用户所在组织的上一级行政组织过滤
                long userId = RequestContext.get().getCurrUserId();
                List<Long> userOrgRanges = UserOrgRangeHelper.getUserOrgRanges(userId);
                String pattern = ProjectPermissionHelper.getPatternIdByParam(RequestContext.get().getOrgId(), "orgseparate");
                List<Long> allSubOrgUnits = ProjectPermissionHelper.getAllSubOrgUnitsByPattern(pattern, userOrgRanges, "01");
                if (allSubOrgUnits.size() > 0) {
                    List<Long> parentByOrgIds = OrgTreeUtils.getParentByOrgIds(allSubOrgUnits, "01");
                    param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", parentByOrgIds));
                    param.setF7ClickByFilter(true);
                }
            }
        } else if (StringUtils.equals("multicooperationdept", propName)) {
            DynamicObjectCollection taskEntries = getModel().getEntryEntity("taskentity");
            int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("taskentity");
            DynamicObject taskRow = taskEntries.get(entryCurrentRowIndex);
            DynamicObjectCollection cooperationpersons = taskRow.getDynamicObjectCollection("multicooperationperson");
            if (cooperationpersons != null && cooperationpersons.size() > 0) {
                List<Long> deptList = new ArrayList<>();
                cooperationpersons.forEach(o -> deptList.addAll(UserServiceHelper.getUserDepartment(o.getLong("fbasedataid_id"), false)));
                param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", deptList));
                if (cooperationpersons.size() == 1) {
                    param.setMultiSelect(false);
                }
            } else {
                //按当前用户所在组织的上一级行政组织过滤
                long userId = RequestContext.get().getCurrUserId();
                List<Long> userOrgRanges = UserOrgRangeHelper.getUserOrgRanges(userId);
                String pattern = ProjectPermissionHelper.getPatternIdByParam(RequestContext.get().getOrgId(), "orgseparate");
                List<Long> allSubOrgUnits = ProjectPermissionHelper.getAllSubOrgUnitsByPattern(pattern, userOrgRanges, "01");
                if (allSubOrgUnits.size() > 0) {
                    List<Long> parentByOrgIds = OrgTreeUtils.getParentByOrgIds(allSubOrgUnits, "01");
                    param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", parentByOrgIds));
                    param.setF7ClickByFilter(true);
                }
            }
        } else if (StringUtils.equals("assigner", propName) || StringUtils.equals("responsibleperson", propName) || StringUtils.equals("multicooperationperson", propName)) {
            param.setF7Style(3);
            List<QFilter> qFilterList= param.getListFilterParameter().getQFilters();
            long currUserId = RequestContext.get().getCurrUserId();
            // The project id stays 0 when the header project is empty; loadUserOrgRanges receives
            // that 0 unchanged.
            long projectId=0;
            if (project != null) {
                DynamicObject projectObj = (DynamicObject) project;
                projectId = Long.parseLong(projectObj.getPkValue().toString());
            }
            QFilter qFilter = UserOrgRangeHelper.loadUserOrgRanges(currUserId,projectId);
            // A null filter from the helper adds no restriction, so all users remain selectable.
            if (qFilter != null) {
                qFilterList.add(qFilter);
            }
        }
    }

    /**
     * Replaces the default predecessor picker with a list of the app's task entity. The list gets
     * the same candidate filter as the inline lookup, and its selection comes back to
     * closedCallBack under "showTaskF7".
     */
    private void showTaskF7(BeforeF7SelectEvent arg) {
        // Cancelling stops the platform's own picker, so only the list opened below appears.
        arg.setCancel(true);
        ListShowParameter parameter = ShowFormHelper.createShowListForm(MetaDataUtil.getEntityId(getAppId(), "task"), false, 2);
        //过滤掉自己和自己的子节点。
        settingPreTaskFilter(parameter);
        parameter.setCloseCallBack(new CloseCallBack(this, "showTaskF7"));
        this.getView().showForm(parameter);
    }


    /**
     * Project list for switching projects: enabled, checked projects that appear as "pro" on at
     * least one pmas_pro_approval record. The chosen row comes back as "switchProjectCallBack".
     */
    protected void showProjectList() {
        ListShowParameter showListForm = ShowFormHelper.createShowListForm("bd_project", false);
        CloseCallBack closeCallBack = new CloseCallBack(this, "switchProjectCallBack");
        showListForm.setCloseCallBack(closeCallBack);
        //只显示可用、已审核且已立项的项目
        List<QFilter> qFilters=showListForm.getListFilterParameter().getQFilters();
        // The enable and status filters go into the list's own filter collection, so they combine
        // with the id filter added below.
        qFilters.add(new QFilter("enable","=",EnableEnum.Enable));
        qFilters.add(new QFilter("status","=",StatusEnum.Checked));
        // Approval records pointing at project 0 are excluded in the query, and rows without a
        // loaded project are dropped in the stream, so only real project ids reach the id filter.
        DynamicObject[] projects = BusinessDataServiceHelper.load("pmas_pro_approval", "pro", new QFilter[]{new QFilter("pro", "not in", 0)});
        List<DynamicObject> projectList = Arrays.stream(projects).filter(o -> o.getDynamicObject("pro") != null).collect(Collectors.toList());
        List<Object> projectIdList = projectList.stream().map(o -> o.getDynamicObject("pro").getPkValue()).collect(Collectors.toList());
        qFilters.add(new QFilter("id","in",projectIdList));
        this.getView().showForm(showListForm);
    }

    /**
     * Handles every dialog this editor opens, keyed by action id. Ids not matched here go to
     * CallBackStrategy, which keeps the parent's callbacks working. Several branches write to rows
     * by index, so each relies on the current entry order when the dialog closes.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String key = closedCallBackEvent.getActionId();
        // Only the first selected project is used; a closed or empty selection changes nothing.
        if ("switchProjectCallBack".equalsIgnoreCase(key)) {
            ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (listSelectedRowCollection == null || listSelectedRowCollection.isEmpty()) {
                return;
            }
            ListSelectedRow listSelectedRow = listSelectedRowCollection.get(0);
            this.switchProject(listSelectedRow.getPrimaryKeyValue());
        } else if ("batchmodify".equalsIgnoreCase(key)) {
            Map<String, Object> dataMap = (Map) closedCallBackEvent.getReturnData();
            MultiCooperationPersonUtils.dealBatchModifyPersons(this.getView(), dataMap);
        } else if ("showTaskF7".equalsIgnoreCase(key)) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (rows != null) {
                int curRow = this.getModel().getEntryCurrentRowIndex("taskentity");
                this.getModel().setValue("pretask", rows.get(0).getPrimaryKeyValue(), curRow);
            }
        } else if (MetaDataUtil.getEntityId(getAppId(), "taskimpdialog").equalsIgnoreCase(key)) {
            //添加任务，处理导入数据
            Object returnData = closedCallBackEvent.getReturnData();
            // Imported task rows returned by the import dialog. They are validated, merged into
            // the model, saved, and then predecessor names are resolved into row references and
            // plan times recalculated.
            if (StringUtils.isNotBlank(returnData)) {
                DynamicObjectCollection tasks = (DynamicObjectCollection) returnData;
                // Result documents are only accepted when the import rules hold. The flag is set
                // for a task with exactly one transaction type whose number is not RESULT and that
                // has result-document rows. It is also set for a task with no transaction-type
                // collection and a non-null result-document collection. Tasks with two or more
                // types are never flagged.
                boolean hasInvalidResultDoc = false;
                for (DynamicObject task : tasks) {
                    DynamicObjectCollection transactionType = task.getDynamicObjectCollection("transactiontype");
                    if (null != transactionType) {
                        for (DynamicObject tx : transactionType) {
                            Long baseDataId = tx.getLong("fbasedataid_id");
                            DynamicObject txType = BusinessDataServiceHelper.loadSingle(baseDataId, MetaDataUtil.getEntityId(getAppId(), "transactiontype"));
                            // Each transaction type is loaded by id to compare its number with the
                            // RESULT value.
                            if (transactionType.size() < 2 && !Objects.equals(TransactionTypeEnum.RESULT.getValue(), txType.get("number")) &&
                                    task.getDynamicObjectCollection("taskresultdocentry") != null && task.getDynamicObjectCollection("taskresultdocentry").size() > 0) {
                                hasInvalidResultDoc = true;
                            }
                        }
                        continue;
                    } else {
                        if (transactionType == null && task.getDynamicObjectCollection("taskresultdocentry") != null) {
                            hasInvalidResultDoc = true;
                        }
                    }
                }
                // Throwing here aborts the whole import before the model is touched, so no
                // imported row is kept.
                if (hasInvalidResultDoc) {
                    throw new KDBizException(ResManager.loadKDString("\u53ea\u6709\u201c\u4e1a\u52a1\u7c7b\u578b\u201d\u4e3a\u201c\u6210\u679c\u201d\u7684\u4efb\u52a1\uff0c\u624d\u80fd\u4e0a\u4f20\u201c\u6210\u679c\u6587\u6863\u201d\u7684\u76f8\u5173\u4fe1\u606f\u3002",
                            "PmMasterPlanEditPlugin_27", "pmgt-pmpt-formplugin", new Object[0]));
                }
                // Level data is recomputed on the imported collection before it replaces the
                // cached entries.
                DealWithEntryDataUtils.updateEntryLevelData(tasks);
                this.dealErrorBuilding(returnData);
                this.getModel().updateCache();
                this.getModel().updateEntryCache(tasks);
                this.getView().updateView();
                // The save runs after the view refresh and before predecessors are resolved, so
                // the resolution below works on rows that already went through the save operation.
                this.getView().invokeOperation("save");
                // Imported rows carry their predecessor as a task name. For each row whose
                // name-valued pretask matches another row's name, and which is a leaf, the model
                // pretask becomes that row. Example: if row 3 has pretask "Design" and row 1 is
                // named "Design", row 3 gets row 1 as its predecessor. The index i is used as the
                // model row index, so the imported collection must match the entry order.
                for (int i = 0; i < tasks.size(); i++) {
                    for (DynamicObject candidate : tasks) {
                        if (tasks.get(i).get("pretask") != null && tasks.get(i).get("pretask").equals(candidate.getString("name"))
                                && tasks.get(i).getBoolean("isleaf")) {
                            this.getModel().setValue("pretask", candidate, i);
                        }
                    }
                    // Rows left without a predecessor, and parent rows, cannot hold a dependency
                    // type or a relative lag, so both values are cleared.
                    if (tasks.get(i).get("pretask") == null || !tasks.get(i).getBoolean("isleaf")) {
                        this.getModel().setValue("logical", null, i);
                        this.getModel().setValue("relativeduration", null, i);
                    }
                }
                //重新计算导入数据的计划时间
                for (int i = 0; i < tasks.size(); i++) {
                    // Start times are recalculated only after every predecessor link is set, so
                    // each calculation sees final links.
                    if (tasks.get(i).get("pretask") != null) {
                        this.calculatePlanStartTimeByPreTaskAndLogical(i);
                    }
                }
                //自动展开所有节点
                TreeEntryGrid entryTree = this.getView().getControl("taskentity");
                entryTree.setCollapse(false);
            }
        } else if (StringUtils.equals(key, "importprojecttask")) {
            // Task ids picked from another project's tasks. Rows whose source project shares the
            // plan project's group inherit that task's major type as their special type.
            List<Long> taskIds = (List<Long>) closedCallBackEvent.getReturnData();
            if (CollectionUtils.isNotEmpty(taskIds)) {
                //与当前计划项目同一分组的任务带入专业类型
                DynamicObject[] importTasks = BusinessDataServiceHelper.load(taskIds.toArray(), MetaDataUtil.getDT(getAppId(), "task"));
                // The plan project's group is compared by primary key text; when either group is
                // missing, no special type is set.
                DynamicObject planPro = (DynamicObject) this.getModel().getValue("project");
                DynamicObject planGroup = planPro.getDynamicObject("group");
                boolean specialTypeSet = false;
                // Position i in the loaded array is used as the model row index, so loaded tasks
                // are assumed to line up with the first entry rows.
                for (int i = 0; i < importTasks.length; i++) {
                    DynamicObject task = importTasks[i];
                    DynamicObject taskPro = task.getDynamicObject("project");
                    DynamicObject taskGroup = taskPro.getDynamicObject("group");
                    if (planGroup != null && taskGroup != null && planGroup.getPkValue().toString().equals(taskGroup.getPkValue().toString())) {
                        specialTypeSet = true;
                        this.getModel().setValue("specialtype", task.get("majortype"), i);
                    }
                }
                // The bill is saved only when at least one special type was written.
                if (specialTypeSet) {
                    this.getView().invokeOperation("save");
                }
            }
        } else if (StringUtils.equals(key, "relatedwbs")) {
            // WBS records picked after ticking relatedwbs on the current row. An empty pick
            // unticks the row again.
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("taskentity");
            if (CollectionUtils.isEmpty(returnData)) {
                this.getModel().setValue("relatedwbs", false, currentRowIndex);
                return;
            }
            // 加载选中的WBS
            DynamicObject[] wbsArray = BusinessDataServiceHelper.load(returnData.stream().map(ListSelectedRow::getPrimaryKeyValue).distinct().toArray(), EntityMetadataCache.getDataEntityType("pmbs_wbs"));
            // The selected ids are deduplicated before loading, and the map gives direct lookup by
            // id inside the loop.
            Map<Long, DynamicObject> wbsId2Wbs = Arrays.stream(wbsArray).collect(Collectors.toMap(it -> it.getLong("id"), it -> it));

            // Works on the live data entity rather than a copy, so filling the current row in
            // place changes the model directly.
            DynamicObjectCollection taskEntities = this.getModel().getDataEntity(true).getDynamicObjectCollection("taskentity");
            DynamicObject currentEntity = taskEntities.get(currentRowIndex);
            DynamicObjectCollection newTaskEntities = new DynamicObjectCollection();
            // One id fewer than the number of picks is generated, because the first pick is meant
            // to fill the current row and only later picks need new rows. Example: three WBS
            // picked on an unlinked row give two ids; pick 0 fills the row, and picks 1 and 2 use
            // ids[0] and ids[1].
            long[] entryIds = DB.genLongIds("t_pmpt_task", returnData.size() - 1);
            for (int i = 0; i < returnData.size(); i++) {
                ListSelectedRow row = returnData.get(i);
                Long selectedWbsId = (Long) row.getPrimaryKeyValue();
                DynamicObject wbs = wbsId2Wbs.get(selectedWbsId);
                // A WBS already linked by any row stops the whole loop with a tip, so new rows
                // built by earlier iterations are not appended.
                boolean alreadyRelated = taskEntities.stream()
                        .map(it -> it.getDynamicObject("wbs"))
                        .filter(Objects::nonNull)
                        .map(it -> it.getLong("id"))
                        .anyMatch(it -> it.equals(selectedWbsId));
                if (alreadyRelated) {
                    this.getModel().setValue("relatedwbs", false);
                    this.getView().showTipNotification(ResManager.loadKDString("\u5df2\u5173\u8054\u5176\u4ed6\u4efb\u52a1\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9WBS\u3002",
                            "PmMasterPlanEditPlugin_28", "pmgt-pmpt-formplugin", new Object[0]));
                    return;
                }

                // New rows share the current row's entry type so they can be added to the same
                // collection.
                DynamicObjectType taskEntryDT = currentEntity.getDynamicObjectType();
                DynamicObject newTask = new DynamicObject(taskEntryDT);
                // While the current row has no WBS it is filled in place. After that, the current
                // row holds a WBS, so each later pick creates a new row.
                if (currentEntity.getDynamicObject("wbs") == null) {
                    newTask = currentEntity;
                    newTask.set("relatedwbs", true);
                    newTask.set("wbs", wbs);
                    newTask.set("name", wbs.getLocaleString("name"));
                    newTask.set("number", wbs.getString("number"));
                } else {
                    // Copying level and pid makes each new row a sibling of the current row under
                    // the same parent.
                    newTask.set("id", entryIds[i - 1]);
                    newTask.set("level", currentEntity.get("level"));
                    newTask.set("pid", currentEntity.get("pid"));
                    newTask.set("relatedwbs", true);
                    newTask.set("wbs", wbs);
                    newTask.set("name", wbs.getLocaleString("name"));
                    newTask.set("number", wbs.getString("number"));
                    newTaskEntities.add(newTask);
                }
            }
            // New rows are appended after all existing rows, not directly after the current row.
            taskEntities.addAll(newTaskEntities);

            this.getModel().updateEntryCache(taskEntities);
            this.getView().updateView("taskentity");
        } else if ("closesetcalendartip".equals(key)) {
            // Reply from the calendar-change dialog. The text before the first `["` selects the
            // mode: "1" keeps durations and moves end dates, and anything else keeps dates and
            // recomputes durations. Tasks at 100 percent are never changed in either mode.
            if (closedCallBackEvent.getReturnData() != null) {
                // Only the part before the first `["` is compared, so the returned text must start
                // with the choice code.
                String priority = closedCallBackEvent.getReturnData().toString().split("\\[\"")[0];
                DynamicObject project = (DynamicObject) this.getModel().getValue("project");
                DynamicObjectCollection taskList = this.getModel().getDataEntity(true).getDynamicObjectCollection("taskentity");
                // Mode "1": the end date is moved for each unfinished task that has a start date
                // and a non-zero duration.
                if ("1".equals(priority)) {
                    for (int i = 0; i < taskList.size(); i++) {
                        DynamicObject task = taskList.get(i);
                        BigDecimal percent = task.getBigDecimal("percent");
                        if (percent.compareTo(new BigDecimal("100")) != 0) {
                            BigDecimal absoluteDuration = task.getBigDecimal("absoluteduration");
                            Date startTime = task.getDate("planstarttime");
                            if (absoluteDuration.compareTo(BigDecimal.ZERO) != 0 && startTime != null) {
                                // 根据计划工作日与开始时间计算结束时间
                                Date endTime = TaskUtil.getDateAfterAddDays(project.getPkValue(), startTime, absoluteDuration.intValue() - 1, this.getAppId());
                                // beginInit/endInit keeps the value change from firing
                                // propertyChanged, so editing one date does not cascade through
                                // the parent's date handlers.
                                this.getModel().beginInit();
                                this.getModel().setValue("planendtime", endTime, i);
                                this.getModel().endInit();
                                this.getView().updateView("planendtime", i);
                            }
                        }
                    }
                } else {
                    // Other replies keep each unfinished task's dates and recompute its
                    // working-day count on the project calendar.
                    for (int i = 0; i < taskList.size(); i++) {
                        DynamicObject task = taskList.get(i);
                        BigDecimal percent = task.getBigDecimal("percent");
                        if (percent.compareTo(new BigDecimal("100")) != 0) {
                            // Tasks without dates are passed as they are; the helper decides what
                            // duration missing dates produce.
                            BigDecimal absoluteDuration = TaskUtil.getDaysBetweenTwoDate(project.getPkValue(), taskList.get(i).getDate("planstarttime"), taskList.get(i).getDate("planendtime"), this.getAppId());
                            this.getModel().beginInit();
                            this.getModel().setValue("absoluteduration", absoluteDuration, i);
                            this.getModel().endInit();
                            this.getView().updateView("absoluteduration", i);
                        }
                    }
                }
            }
        } else {
            // Unmatched action ids go to the shared strategy, which dispatches callbacks for the
            // base editor.
            new CallBackStrategy().closedCallBack(this, closedCallBackEvent);
        }
    }


    /**
     * After the parent's handling, only "viewtaskdetail" gets extra work here, using the task
     * grid's current selection.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
        String key = operate.getOperateKey();
        TreeEntryGrid grid = this.getControl("taskentity");
        switch (key) {
            case "viewtaskdetail":
                viewTaskDetailOperation(grid);
                break;
            default:
                break;
        }
    }


    /**
     * Hooks the import/export utility specific to this module into the parent, which uses it for
     * task import and export.
     */
    protected PlanTaskImpAndExpUtil getUtil() {
        return new PmPlanTaskImpAndExpUtil(this.getView());
    }

    /**
     * Handles changes of a few fields and forwards all others to super. relatedwbs, project, name,
     * number and attachtype never reach the parent handler. Only the first entry of the change set
     * is read, so batch changes of several rows are handled for one row only.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData changeSet = e.getChangeSet()[0];
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        String key = e.getProperty().getName();
        Object newValue = changeSet.getNewValue();
        // Adding a case here also stops that field's change from reaching the parent handler.
        switch (key) {
            // Ticking relatedwbs opens a modal multi-select list of the project's checked, enabled
            // WBS, whose result comes back under "relatedwbs". Unticking removes any WBS link from
            // the current row.
            case "relatedwbs":
                // The new value is unboxed directly, so relatedwbs is expected to always report a
                // non-null boolean.
                if ((boolean) newValue) {
                    ListShowParameter showParameter = ShowFormHelper.createShowListForm("pmbs_wbs", true, ShowType.Modal.getValue(), true);
                    DynamicObject project = (DynamicObject) this.getModel().getValue("project");
                    QFilter proFilter = new QFilter("project", "=", project.getPkValue());
                    QFilter statusFilter = new QFilter("status", "=", kd.pmgt.pmbs.common.enums.StatusEnum.CHECKED.getValue());
                    QFilter enableFilter = new QFilter("enable", "=", kd.pmgt.pmbs.common.enums.EnableEnum.ENABLE.getValue());
                    CloseCallBack closeCallBack = new CloseCallBack(this, "relatedwbs");
                    showParameter.setCloseCallBack(closeCallBack);
                    showParameter.getListFilterParameter().setQFilters(Arrays.asList(proFilter, statusFilter, enableFilter));
                    this.getView().showForm(showParameter);
                } else {
                    // When the row was linked, its name and number are cleared with the link,
                    // because they were copied from the WBS.
                    int currentRowIndex = this.getModel().getEntryCurrentRowIndex("taskentity");
                    DynamicObject wbs = (DynamicObject) this.getModel().getValue("wbs", currentRowIndex);
                    if (wbs != null) {
                        this.getModel().setValue("name", null, currentRowIndex);
                        this.getModel().setValue("number", null, currentRowIndex);
                        this.getModel().setValue("wbs", null, currentRowIndex);
                    }
                    // The flag is written false again explicitly for the current row.
                    this.getModel().setValue("relatedwbs", false, currentRowIndex);
                }
                break;
            // Project changes. A change between two projects asks for confirmation and stores both
            // ids in the page cache. A change from empty switches at once. A change to empty
            // clears the bill name and every task row.
            case "project":
                Object oldValue = changeSet.getOldValue();
                // Example: the user changes A to B. "projectPk" becomes B, "oldProject" becomes A,
                // and a confirm opens. If it is cancelled, confirmCallBack restores A, which fires
                // this handler again with B to A. "oldProject" is then present and only removed,
                // so no second confirm appears.
                if (newValue != null && oldValue != null && !newValue.equals(oldValue)) {
                    this.getView().getPageCache().put("projectPk", ((DynamicObject) changeSet.getNewValue()).getPkValue().toString());
                    // "oldProject" is only present while a switch is pending, which separates a
                    // user change from the restore done by confirmCallBack.
                    String oldProject = this.getView().getPageCache().get("oldProject");
                    if (oldProject == null) {
                        this.getView().getPageCache().put("oldProject", ((DynamicObject) changeSet.getOldValue()).getPkValue().toString());
                        this.getView().showConfirm(
                                ResManager.loadKDString("\u5207\u6362\u9879\u76ee\u5c06\u6e05\u7a7a\u6240\u6709\u5206\u5f55\u4efb\u52a1\uff0c\u662f\u5426\u7ee7\u7eed\uff1f",
                                        "PmMasterPlanEditPlugin_22", "pmgt-pmpt-formplugin",
                                        new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("showProjectListCallBack"));
                    } else {
                        // Removing the key ends the restore cycle, so the next real change prompts
                        // again.
                        this.getView().getPageCache().remove("oldProject");
                    }
                } else if (newValue != null && oldValue == null) {
                    //当项目由空切换到有值时
                    switchProject(((DynamicObject) changeSet.getNewValue()).getPkValue());
                } else if (newValue == null) {
                    // Clearing the project empties the live entry collection and refreshes both
                    // the bill name and the grid.
                    this.getModel().setValue("billname", null);
                    DynamicObjectCollection taskEntries = this.getModel().getDataEntity(true).getDynamicObjectCollection("taskentity");
                    taskEntries.clear();
                    this.getModel().updateEntryCache(taskEntries);
                    this.getView().updateView("billname");
                    this.getView().updateView("taskentity");
                }
                break;
            // Task-name uniqueness within the plan. The new multilingual value is searched for the
            // current locale's text. Blank or missing text skips the check. A match on any other
            // row shows a confirm with both 1-based row numbers and clears the new name.
            case "name":
                // 任务名称为空时不校验重复
                if (newValue == null) {
                    return;
                }
                // The new name arrives as a locale collection, so the current locale id is read
                // from it and used to pick that locale's text.
                IDataEntityProperty localeIdProperty = ((LocaleDynamicObjectCollection) newValue).getLocaleIdProperty();
                String localeId = (String) ((LocaleDynamicObjectCollection) newValue).getCurrentLocaleValue(localeIdProperty);
                Optional<String> newOptional = ((LocaleDynamicObjectCollection) newValue).stream().filter(dyn -> dyn.getString("localeid").equals(localeId)).map(dyn -> dyn.getString("name")).findFirst();
                if (!newOptional.isPresent()) {
                    return;
                }
                String newName = newOptional.get();
                if (StringUtils.isBlank(newName)) {
                    return;
                }
                // Other rows are compared by the locale value of their name, and the changed row
                // is excluded by index.
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("taskentity");
                for (int i = 0; i < entryEntity.size(); i++) {
                    DynamicObject dyn = entryEntity.get(i);
                    ILocaleString localeString = dyn.getLocaleString("name");
                    String rowName = localeString.getLocaleValue();
                    if (rowName != null && rowName.equals(newName) && i != rowIndex) {
                        // Example: a duplicate between changed row index 1 and row index 4 is
                        // reported as rows 2 and 5.
                        String detail = String.format(ResManager.loadKDString("\u7b2c%1$s\u884c\u548c\u7b2c%2$s\u884c\u7684\u4efb\u52a1\u540d\u79f0\u91cd\u590d\uff0c\u8bf7\u4fee\u6539\u3002",
                                "PmMasterPlanEditPlugin_25", "pmgt-pmpt-formplugin", new Object[0]), rowIndex + 1, i + 1);
                        this.getView().showConfirm(ResManager.loadKDString("\u4efb\u52a1\u540d\u79f0\u5df2\u5b58\u5728\u3002",
                                "PmMasterPlanEditPlugin_29", "pmgt-pmpt-formplugin", new Object[0]), detail, MessageBoxOptions.OK, ConfirmTypes.Default, new ConfirmCallBackListener("name", this));
                        // Clearing the name fires this handler again with an empty value, which
                        // returns early without a second check.
                        this.getModel().setValue("name", null, rowIndex);
                        return;
                    }
                }
                break;
            // Task-number uniqueness: the comparison ignores case, so "ab1" and "AB1" collide.
            // Only the first clash is reported.
            case "number":
                if (newValue != null) {
                    entryEntity = this.getModel().getEntryEntity("taskentity");
                    int i = 0;
                    for (DynamicObject obj : entryEntity) {
                        // Rows with no number are skipped, and the changed row is excluded by its
                        // index.
                        if (obj.get("number") != null && obj.getString("number").equalsIgnoreCase((String) newValue) && rowIndex != i) {
                            // The message is formatted with the duplicate number and both rows as
                            // 1-based numbers.
                            String detail = String.format(ResManager.loadKDString("\u7b2c%2$s\u884c\u4e0e\u7b2c%3$s\u884c\u7684\u4efb\u52a1\u7f16\u7801\u91cd\u590d\uff0c\u4efb\u52a1\u7f16\u7801\u5747\u4e3a\u201c%1$s\u201d\u3002",
                                    "PmMasterPlanEditPlugin_30", "pmgt-pmpt-formplugin", new Object[0]), newValue, rowIndex + 1, i + 1);
                            this.getView().showTipNotification(detail);
                            // Clearing the number fires this handler again with null, which the
                            // null check above ignores.
                            this.getModel().setValue("number", null, rowIndex);
                            break;
                        }
                        ++i;
                    }
                }
                break;
            // Choosing an attachment type fills that result-document row's template file and
            // result name from the type; the helper receives a null type unchanged.
            case "attachtype":
                DynamicObject attachType = (DynamicObject) newValue;
                PmPlanAchieveHelper.setTemplateFile(this.getView(), rowIndex, "templatefile", attachType, "resultname",
                        "taskresultdocentry");
                break;
            default:
                super.propertyChanged(e);
                break;
        }

    }

    /**
     * Opens the stored task in the report-task view, read-only, in a new main tab. Exactly one
     * selected row is required.
     */
    protected void viewTaskDetailOperation(TreeEntryGrid grid) {
        int[] selRows = grid.getSelectRows();
        if (selRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u6267\u884c\u7684\u4efb\u52a1\u884c\u3002",
                    "PmMasterPlanEditPlugin_31", "pmgt-pmpt-formplugin", new Object[0]));
            return;
        } else if (selRows.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("\u4e0d\u652f\u6301\u6279\u91cf\u9009\u62e9\uff0c\u8bf7\u9009\u62e9\u4e00\u884c\u6570\u636e\u3002",
                    "PmMasterPlanEditPlugin_32", "pmgt-pmpt-formplugin", new Object[0]));
            return;
        }
        // The grid's selected index is used directly as the entry index.
        int rowIndex = selRows[0];
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("taskentity");
        DynamicObject task = entryEntity.get(rowIndex);
        Map<String, Object> paramMap = new HashMap(16);
        if (task != null) {
            // Existence is checked by the row's primary key, so a row that has not been saved yet
            // stops with a tip instead of opening an empty view.
            boolean exists= QueryServiceHelper.exists(MetaDataUtil.getEntityId(getAppId(), "reporttaskview"), task.getPkValue());
            if(!exists){
                this.getView().showTipNotification(ResManager.loadKDString("\u4efb\u52a1\u5c1a\u672a\u4fdd\u5b58\u3002",
                        "PmMasterPlanEditPlugin_33", "pmgt-pmpt-formplugin", new Object[0]));
                return;
            }
            paramMap.put("formId", MetaDataUtil.getEntityId(this.getAppId(), "reporttaskview"));
            paramMap.put("pkId", task.getPkValue().toString());
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(paramMap);
            // View status opens the form read-only, so nothing can be changed through this detail
            // page.
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setAppId(this.getAppId());
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }

    }

    //切换项目时清空任务分录，按WBS或项目阶段重新生成
    @Override
    protected void switchProject(Object projectPk) {
        // After the parent switch, date limits are recalculated for the new project and org, and
        // every task row is discarded. Rows are then regenerated from the project's level-1 WBS,
        // or from its project-status stages when no such WBS exists. One new id is generated per
        // source record.
        super.switchProject(projectPk);
        // The date limits come from the project now on the model, so this must follow
        // super.switchProject.
        this.setDateEditRange();
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        DynamicObjectCollection taskEntries = this.getModel().getDataEntity(true).getDynamicObjectCollection("taskentity");
        taskEntries.clear();
        // The source entity name decides which fill method runs for every generated row.
        String sourceBill = "pmbs_wbs";
        DynamicObject[] sourceArray = this.getWbsByProject(project);
        // Project stages are only used when no level-1 checked, enabled WBS exists; the two
        // sources are never mixed in one switch.
        if (sourceArray == null || sourceArray.length == 0) {
            sourceBill = "pmas_prostatus";
            sourceArray = this.getProStatus(project);
        }
        // Rows are filled in init mode so the fills do not fire property-change handlers such as
        // the name and number duplicate checks.
        this.getModel().beginInit();
        long[] ids = DB.genLongIds("t_pmpt_task", sourceArray.length);
        for (int i = 0; i < sourceArray.length; i++) {
            DynamicObject source = sourceArray[i];
            DynamicObject taskEntry = taskEntries.addNew();
            taskEntry.set("id", ids[i]);
            if (StringUtils.equals(sourceBill, "pmbs_wbs")) {
                this.fillTaskEntryByWbs(source, taskEntry);
                // WBS-sourced rows lock their relatedwbs checkbox, so the generated WBS link
                // cannot be unticked from the grid.
                this.getView().setEnable(Boolean.FALSE, i, new String[]{"relatedwbs"});
            } else {
                this.fillTaskEntryByProStage(source, taskEntry);
            }
        }
        this.getModel().updateEntryCache(taskEntries);
        this.getView().updateView("taskentity");
        this.getModel().endInit();
    }

    /**
     * Loads the full level-1 WBS records of the project that are checked and enabled. Primary keys
     * are queried first and then loaded with the complete WBS type, so the fill methods can read
     * name, number, dates, schedule, project and projectstatus.
     */
    private DynamicObject[] getWbsByProject(DynamicObject project) {
        QFilter statusFilter = new QFilter("status", "=", kd.pmgt.pmbs.common.enums.StatusEnum.CHECKED.getValue());
        QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
        QFilter enableFilter = new QFilter("enable", "=", kd.pmgt.pmbs.common.enums.EnableEnum.ENABLE.getValue());
        QFilter levelFilter = new QFilter("level", "=", 1);
        // The -1 argument is passed through to the key query unchanged.
        List<Object> pkArray = QueryServiceHelper.queryPrimaryKeys("pmbs_wbs", new QFilter[]{projectFilter, statusFilter, enableFilter, levelFilter}, null, -1);
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmbs_wbs");
        return BusinessDataServiceHelper.load(pkArray.toArray(), dt);
    }

    /**
     * Stamps every row with the master-plan type as both its owning plan type and its task source.
     * It also sets a completion status on rows synced from WBS or project stages that are at 100
     * percent.
     */
    protected void setEntryTaskBelongTypeAndTaskSource() {
        DynamicObjectCollection taskEntries = this.getModel().getEntryEntity("taskentity");
        for (int i = 0; i < taskEntries.size(); i++) {
            DynamicObject task = taskEntries.get(i);
            // Both fields use the same master-plan type id.
            this.getModel().setValue("belongplantype", this.getMasterPlanType().getPkValue(), i);
            this.getModel().setValue("tasksource", this.getMasterPlanType().getPkValue(), i);

            BigDecimal percent = task.getBigDecimal("percent");
            boolean fromWbsOrProjectStatus = task.getDynamicObject("wbs") != null || task.getDynamicObject("projectstatus") != null;//只有WBS同步和项目阶段同步的数据会有完成状态
            // Completion status is only derived for rows carrying a WBS or project-status link;
            // manually created tasks keep whatever status they have.
            if (fromWbsOrProjectStatus && percent.compareTo(BigDecimal.valueOf(100)) == 0) {
                Date planendtime = task.getDate("planendtime");
                Date completeTime = task.getDate("realendtime");
                // Without both a plan end and an actual end date, no status is written. Example:
                // planned end on the 5th and actual end on the 5th is on time, while an actual end
                // on the 6th is overdue, because compareByDay ignores time of day.
                if (planendtime != null && completeTime != null) {
                    if (DateUtil.compareByDay(completeTime, planendtime) <= 0) { // 如果实际完成时间在计划结束时间之前，则为按时完成。
                        task.set("completionstatus", CompletionStatusEnum.ONTIMECOMPLETE.getValue());
                    } else {
                        task.set("completionstatus", CompletionStatusEnum.OVERDUECOMPLETE.getValue());
                    }
                }
            }

        }
    }

    /**
     * Checks only the first selected row and then hands every selected row to the downgrade
     * utility. Afterwards the parent's dates are widened from the row's own dates.
     */
    protected void downgradeOperation(int[] selRows) {
        if (selRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u964d\u7ea7\u7684\u884c\u3002",
                    "PmMasterPlanEditPlugin_34", "pmgt-pmpt-formplugin", new Object[0]));
            return;
        }
        // Level-1 WBS rows and stage rows are refused with a tip, but a row with a predecessor
        // raises an exception.
        int curIndex = selRows[0];
        DynamicObjectCollection entries = this.getModel().getEntryEntity("taskentity");
        DynamicObject task = entries.get(curIndex);
        DynamicObject proStage = task.getDynamicObject("projectstatus");
        DynamicObject wbs = task.getDynamicObject("wbs");
        // Only level-1 WBS rows are blocked; rows linked to deeper WBS levels may be downgraded.
        if (wbs != null && wbs.getInt("level") == 1) {
            this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u9009\u4e2d\u4efb\u52a1\u4e3aWBS\u6570\u636e\uff0c\u4e0d\u5141\u8bb8\u964d\u7ea7\u3002",
                    "PmMasterPlanEditPlugin_4", "pmgt-pmpt-formplugin", new Object[0]));
            return;
        } else if (proStage != null) {
            this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u9009\u4e2d\u4efb\u52a1\u4e3a\u9879\u76ee\u9636\u6bb5\u6570\u636e\uff0c\u4e0d\u5141\u8bb8\u964d\u7ea7\u3002",
                    "PmMasterPlanEditPlugin_5", "pmgt-pmpt-formplugin", new Object[0]));
            return;
        }
        // The exception aborts the operation, so a row with a predecessor link keeps its level.
        DynamicObject preTask = task.getDynamicObject("pretask");
        if (preTask != null) {
            throw new KDBizException(ResManager.loadKDString("\u5f53\u524d\u9009\u4e2d\u4efb\u52a1\u5b58\u5728\u524d\u7f6e\u4efb\u52a1\uff0c\u4e0d\u80fd\u964d\u7ea7\u3002",
                    "PmMasterPlanEditPlugin_6", "pmgt-pmpt-formplugin", new Object[0]));
        }
        // The utility receives every selected row, not just the first one checked above.
        TreeEntryUtils.downgradeRow(this.getView(), this.getModel(), selRows,
                MetaDataUtil.getEntityId(this.getAppId(), "masterplan"), this.getAppId());
        // The row is re-read after the downgrade. Each of its non-null dates updates the new
        // parent's matching date through settingParentPlanTime.
        DynamicObject row = this.getModel().getEntryRowEntity("taskentity", curIndex);
        if (row.getDate("planstarttime") != null) {
            settingParentPlanTime("planstarttime", curIndex);
        }
        if (row.getDate("planendtime") != null) {
            settingParentPlanTime("planendtime", curIndex);
        }
        if (row.getDate("aimfinishtime") != null) {
            settingParentPlanTime("aimfinishtime", curIndex);
        }
    }

    /**
     * Validates the selected rows and then always cancels the operation. The actual delete runs in
     * confirmCallBack under "deleteTaskConfirm" once the user agrees. The first row that fails a
     * check cancels with a tip and no confirm appears.
     */
    protected void deleteTaskEntry(BeforeDoOperationEventArgs args) {
        TreeEntryGrid grid = this.getControl("taskentity");
        int[] selRows = grid.getSelectRows();
        // With no selection, a message asks for a row and the operation is cancelled.
        if (null != selRows && selRows.length > 0) {
            boolean hasSub = false;
            // Rows are checked in selection order. Blocked are level-1 WBS rows, proposal-stage
            // rows, rows linked to a work item and fully completed rows. Scanning stops at the
            // first non-leaf row, and rows selected after it are not checked here.
            for (int selRow : selRows) {
                DynamicObject proStatus = (DynamicObject)this.getModel().getValue("projectstatus", selRow);
                DynamicObject wbs = (DynamicObject)this.getModel().getValue("wbs", selRow);
                DynamicObject workItem = (DynamicObject)this.getModel().getValue("workitem", selRow);
                if (wbs != null && wbs.getInt("level") == 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u4efb\u52a1\u4e3aWBS\u6570\u636e\uff0c\u65e0\u6cd5\u5220\u9664\u3002",
                            "PmMasterPlanEditPlugin_36", "pmgt-pmpt-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                } else if (proStatus != null && ProjectStageEnum.PROPOSALSTAGE_S.getValue().equalsIgnoreCase(proStatus.getDynamicObject("projectstage").getString("number"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u4efb\u52a1\u4e3a\u7acb\u9879\u9636\u6bb5\u4efb\u52a1\uff0c\u4e0d\u80fd\u5220\u9664\u3002",
                            "PmMasterPlanEditPlugin_42", "pmgt-pmpt-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }else if (workItem!=null) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u4efb\u52a1\u5df2\u5173\u8054\u7763\u5bfc\u4efb\u52a1\uff0c\u4e0d\u80fd\u5220\u9664\u3002",
                            "PmMasterPlanEditPlugin_21", "pmgt-pmpt-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // Completion is read as a BigDecimal and compared with 100; only exactly 100
                // blocks deletion.
                BigDecimal percent = (BigDecimal) this.getModel().getValue("percent", selRow);
                if (percent.compareTo(new BigDecimal(100)) == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u4e0d\u5141\u8bb8\u5220\u9664\u5df2\u5b8c\u6210\u7684\u4efb\u52a1\u3002",
                            "PmMasterPlanEditPlugin_37", "pmgt-pmpt-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // A non-leaf row switches the prompt to the wording that also covers its child
                // tasks.
                boolean isLeaf = (boolean) this.getModel().getValue("isleaf", selRow);
                if (!isLeaf) {
                    hasSub = true;
                    break;
                }
            }
            // Both prompts use the same callback id; they differ only in their message.
            if (!hasSub) {
                this.getView().showConfirm(ResManager.loadKDString("\u5220\u9664\u540e\u5c06\u65e0\u6cd5\u6062\u590d\uff0c\u786e\u5b9a\u5220\u9664\uff1f",
                        "PmMasterPlanEditPlugin_11", "pmgt-pmpt-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DELETE_TASK_CONFIRM));
            } else {
                this.getView().showConfirm(ResManager.loadKDString("\u5220\u9664\u8be5\u4efb\u52a1\u7684\u540c\u65f6\u5c06\u5220\u9664\u5b50\u4efb\u52a1\uff0c\u662f\u5426\u7ee7\u7eed\uff1f",
                        "PmMasterPlanEditPlugin_12", "pmgt-pmpt-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DELETE_TASK_CONFIRM));
            }
            // Cancelling keeps the platform's default delete from running, because deletion waits
            // for the confirm.
            args.setCancel(true);
            return;
        }
        // The empty-selection case shows a message box instead of a tip.
        this.getView().showMessage(ResManager.loadKDStringExt("\u8bf7\u9009\u62e9\u4e00\u884c\u6570\u636e\u3002",
                "PmMasterPlanEditPlugin_35", "pmgt-pmpt-formplugin", new Object[0]));
        args.setCancel(true);
    }


    /**
     * After the parent binds data, a temporarily saved plan with a project first resyncs its tasks
     * from WBS and project stages. It then checks whether any stored duration differs from the
     * project calendar. Unchecked bills get empty task numbers filled from the task name. Checked
     * bills only get a warning tip when the calendar no longer matches.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        String billStatus = (String) this.getModel().getValue("billstatus");
        // Only temporarily saved bills are resynced and offered the calendar dialog.
        if (project != null && StringUtils.equals(billStatus, kd.pmgt.pmbs.common.enums.StatusEnum.TEMPSAVE.getValue())) {
            updateTaskEntity();
            //日历变更后 提示框确定是否修改
            DynamicObjectCollection taskList = this.getModel().getDataEntity(true).getDynamicObjectCollection("taskentity");
            // A single mismatching task is enough to open the dialog, so the loop stops at the
            // first one.
            boolean calendarChanged = false;
            for (DynamicObject task : taskList) {
                BigDecimal oldAbsoluteDuration = task.getBigDecimal("absoluteduration");
                // Example: a task stored with 5 days whose dates now span 4 working days on the
                // changed calendar triggers the dialog.
                BigDecimal absoluteDuration = TaskUtil.getDaysBetweenTwoDate(project.getPkValue(),
                        task.getDate("planstarttime"), task.getDate("planendtime"), this.getAppId());
                //工期与按日历计算的结果不一致
                if (oldAbsoluteDuration.compareTo(absoluteDuration) != 0) {
                    calendarChanged = true;
                    break;
                }
            }
            if (calendarChanged) {

                // The dialog gets an empty parameter map; its reply is read in closedCallBack
                // under "closesetcalendartip".
                Map<String, Object> params = new HashMap(16);
                // 事件监听
                CloseCallBack closeCallBack = new CloseCallBack(this, "closesetcalendartip");
                // 弹窗打开，新显示样式
                FormShowParameter param = new FormShowParameter();
                // Opened as a modal window, so the user answers it before working on the plan.
                param.getOpenStyle().setShowType(ShowType.Modal);
                // 弹窗id
                param.setFormId(MetaDataUtil.getEntityId(this.getAppId(), "changecalendartips"));
                // 事件监听
                param.setCloseCallBack(closeCallBack);
                param.setCustomParams(params);
                // 打开弹窗
                this.getView().showForm(param);
            }
        }
        // Numbers are filled from names for every status except checked, so a checked bill's
        // stored numbers are left untouched.
        if (!StringUtils.equals(billStatus, kd.pmgt.pmbs.common.enums.StatusEnum.CHECKED.getValue())) {
            DynamicObjectCollection taskEntries = this.getModel().getDataEntity(true).getDynamicObjectCollection("taskentity");
            for (DynamicObject taskEntry : taskEntries) {
                String taskNumber = taskEntry.getString("number");
                ILocaleString taskName = taskEntry.getLocaleString("name");
                // A row without a number takes the current-locale text of its name as its number.
                if (StringUtils.isEmpty(taskNumber) && taskName != null) {
                    taskEntry.set("number", taskName.getLocaleValue());
                }
            }
            // The cache and grid are refreshed so the filled numbers appear without firing the
            // number duplicate check.
            this.getModel().updateEntryCache(taskEntries);
            this.getView().updateView("taskentity");
        }
        // A checked bill is not changed here; the calendar mismatch only shows one tip, at the
        // first differing task.
        if (StringUtils.equals(billStatus, kd.pmgt.pmbs.common.enums.StatusEnum.CHECKED.getValue())) {
            if (project == null) {
                return;
            }
            // This reads the data entity without the true flag used by the branches above.
            DynamicObjectCollection taskList = this.getModel().getDataEntity().getDynamicObjectCollection("taskentity");
            for (DynamicObject task : taskList) {
                BigDecimal oldAbsoluteDuration = task.getBigDecimal("absoluteduration");
                BigDecimal absoluteDuration = TaskUtil.getDaysBetweenTwoDate(project.getPkValue(),
                        task.getDate("planstarttime"), task.getDate("planendtime"), this.getAppId());
                //工期与按日历计算的结果不一致
                if (oldAbsoluteDuration.compareTo(absoluteDuration) != 0) {
                    // Only one tip is shown however many tasks differ, because the loop breaks
                    // after it.
                    this.getView().showTipNotification(ResManager.loadKDString("\u65e5\u5386\u6709\u8c03\u6574\uff0c\u8bf7\u8c03\u6574\u8ba1\u5212\uff0c\u4ee5\u4fbf\u6309\u6700\u65b0\u65e5\u5386\u8ba1\u7b97\u3002",
                            "PmMasterPlanEditPlugin_43", "pmgt-pmpt-formplugin", new Object[0]));
                    break;
                }
            }
        }
    }

    /**
     * Setting the check flag makes the platform compare data on close and prompt about unsaved
     * changes.
     */
    public void beforeClosed(BeforeClosedEvent e) {
        // 关闭的时候校验一下数据是否被更改
        e.setCheckDataChange(true);
    }


    /**
     * Resyncs task progress with the project's current WBS and stage records. It also appends
     * tasks for level-1 WBS records that have no row yet. A tip listing every change is shown and
     * the grid refreshed only when something changed. Stage records without a row are not
     * appended, because only the WBS map is passed to addMissingTasks.
     */
    protected void updateTaskEntity() {
        boolean needUpdate = false;
        StringBuilder tipsMsg = new StringBuilder();
        DynamicObjectCollection taskEntries = this.getModel().getDataEntity(true).getDynamicObjectCollection("taskentity");
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        DynamicObject[] wbsArray = this.getWbsByProject(project);
        DynamicObject[] proStatusArray = this.getProStatus(project);
        // WBS records that are linked to a project stage are left out of the map, so their rows
        // are neither resynced as WBS rows nor appended.
        Map<Long, DynamicObject> wbsMap = Arrays.stream(wbsArray).filter(wbs -> wbs.getDynamicObject("projectstatus") == null).collect(Collectors.toMap(it -> Long.parseLong(it.getPkValue().toString()), it -> it));
        // Both maps are keyed by the long value of the primary key, which is how rows are matched
        // below.
        Map<Long, DynamicObject> proStatusMap = Arrays.stream(proStatusArray).collect(Collectors.toMap(it -> Long.parseLong(it.getPkValue().toString()), it -> it));
        // Each matched source is removed from its map, so the WBS records left at the end are
        // those without any task row. Example: a map holding W1 and W2 with one row linked to W1
        // leaves W2 to be appended.
        for (DynamicObject taskEntry : taskEntries) {
            DynamicObject projectStatus = taskEntry.getDynamicObject("projectstatus");
            DynamicObject wbs = taskEntry.getDynamicObject("wbs");
            if (projectStatus == null && wbs == null) {
                continue;
            }
            // A row matches when its linked WBS or stage id is still in the map; linked records
            // that are missing from the maps are skipped.
            boolean byWbs = wbs != null && wbsMap.containsKey(Long.parseLong(wbs.getPkValue().toString()));
            if (byWbs) {
                wbsMap.remove(Long.parseLong(wbs.getPkValue().toString()));
            }
            boolean byProStatus = projectStatus != null && proStatusMap.containsKey(Long.parseLong(projectStatus.getPkValue().toString()));
            if (byProStatus) {
                proStatusMap.remove(Long.parseLong(projectStatus.getPkValue().toString()));
            }
            // A row whose links match neither map keeps its percentage.
            if (!byWbs && !byProStatus) {
                continue;
            }
            // When a row has a WBS link, the WBS schedule is used even if only the stage id
            // matched.
            if (wbs != null) {
                BigDecimal percent = wbs.getBigDecimal("schedule");
                needUpdate = updateEntityPercent(needUpdate, tipsMsg, taskEntry, percent);
            } else {
                BigDecimal statusPercent = projectStatus.getBigDecimal("statuspercent");
                needUpdate = updateEntityPercent(needUpdate, tipsMsg, taskEntry, statusPercent);
            }
        }
        // The flag is threaded through so that an earlier percentage change still triggers the
        // refresh when nothing is appended.
        needUpdate = addMissingTasks(needUpdate, tipsMsg, taskEntries, wbsMap);
        // The tip text joins one line per change, each ending with a newline.
        if (needUpdate) {
            this.getView().showTipNotification(tipsMsg.toString());
            this.getModel().updateEntryCache(taskEntries);
            this.getView().updateView("taskentity");
        }
    }

    /**
     * Appends one task row per remaining source record and adds a line to the tip for each filled
     * row. It returns the incoming flag when there is nothing to add, and true otherwise.
     */
    private boolean addMissingTasks(boolean needUpdate, StringBuilder tipsMsg, DynamicObjectCollection taskEntries, Map<Long, DynamicObject> sourceMap) {
        if (sourceMap == null || sourceMap.isEmpty()) {
            return needUpdate;
        }
        // Existing task numbers are collected once, so stage records whose stage number is already
        // used are not filled again.
        Set<String> numberSet =  taskEntries.stream().filter(obj-> obj.get("number") != null).map(obj -> obj.getString("number")).collect(Collectors.toSet());
        // One id is generated per source record; index only advances for rows that are filled and
        // reported.
        long[] ids = DB.genLongIds("t_pmpt_task", sourceMap.size());
        int index = 0;
        for (Map.Entry<Long, DynamicObject> sourceEntry : sourceMap.entrySet()) {
            DynamicObject sourceObject = sourceEntry.getValue();
            // The row is added to the collection before the source type is checked.
            DynamicObject taskEntry = taskEntries.addNew();
            taskEntry.set("id", ids[index]);
            // The branch is chosen by the source's entity type name, pmas_prostatus or pmbs_wbs.
            if (StringUtils.equals(sourceObject.getDynamicObjectType().getName(), "pmas_prostatus")) {
                if (sourceObject.getDynamicObject("projectstage") != null
                        && numberSet.contains(sourceObject.getDynamicObject("projectstage").getString("number"))) {
                    continue;
                }
                this.fillTaskEntryByProStage(sourceObject, taskEntry);}
            // A WBS source is filled without a number check, because WBS matching is done by id in
            // updateTaskEntity.
            if (StringUtils.equals(sourceObject.getDynamicObjectType().getName(), "pmbs_wbs")) {
                this.fillTaskEntryByWbs(sourceObject, taskEntry);
            }
            tipsMsg.append(String.format(ResManager.loadKDString("\u4efb\u52a1\u201c%s\u201d\u5df2\u6dfb\u52a0\u5230\u4efb\u52a1\u6e05\u5355\u3002",
                    "PmMasterPlanEditPlugin_38", "pmgt-pmpt-formplugin", new Object[0]), taskEntry.getString("name")));
            tipsMsg.append("\n");
            index++;
        }
        // Reaching this point with a non-empty map always reports a change.
        return true;
    }

    /**
     * Fills a task row from a project-status record, copying the stage name, stage number,
     * completion percentage and enable flag. A stage at 100 percent also takes the project
     * approval's audit date as its actual end time.
     */
    private void fillTaskEntryByProStage(DynamicObject proStatus, DynamicObject taskEntry) {
        // The stage name is wrapped in a LocaleString because the task name is multilingual.
        taskEntry.set("name", new LocaleString(proStatus.getString("stagename")));
        if (proStatus.getDynamicObject("projectstage") != null) {
            taskEntry.set("number", proStatus.getDynamicObject("projectstage").getString("number"));
        }
        taskEntry.set("projectstatus", proStatus);
        BigDecimal statusPercent = proStatus.getBigDecimal("statuspercent");
        taskEntry.set("percent", statusPercent);
        taskEntry.set("projectstatus", proStatus);
        taskEntry.set("enable", kd.pmgt.pmbs.common.enums.EnableEnum.ENABLE.getValue());
        // Example: statuspercent 100 looks up the pmas_prostatus project's approval, and its
        // auditdate becomes realendtime; 99 leaves realendtime empty.
        if (BigDecimal.valueOf(100).compareTo(statusPercent) == 0) {
            DynamicObject project = proStatus.getDynamicObject("project");
            QFilter projectFilter = new QFilter("pro", "=", project.getPkValue());
            // When no approval exists for the project, the actual end time stays empty.
            DynamicObject projectApproval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", "auditdate",
                    projectFilter.toArray());
            if (projectApproval != null) {
                taskEntry.set("realendtime", projectApproval.getDate("auditdate"));
            }
        }
    }

    /**
     * Fills a task row from a WBS record. It copies name, number, dates, schedule and stage link,
     * computes the working-day duration on the project calendar, marks the row as WBS-related, and
     * sets the key-node task type.
     */
    private void fillTaskEntryByWbs(DynamicObject wbs, DynamicObject taskEntry) {
        taskEntry.set("name", wbs.get("name"));
        DynamicObject projectStatus = wbs.getDynamicObject("projectstatus");
        taskEntry.set("projectstatus", projectStatus);
        BigDecimal schedule = wbs.getBigDecimal("schedule");
        taskEntry.set("percent", schedule);
        taskEntry.set("wbs", wbs);
        taskEntry.set("number", wbs.getString("number"));
        taskEntry.set("relatedwbs", true);
        taskEntry.set("planstarttime", wbs.getDate("planstarttime"));
        taskEntry.set("planendtime", wbs.getDate("planendtime"));
        DynamicObject project = wbs.getDynamicObject("project");
        // The duration is computed from the WBS dates on the WBS project's calendar, not read from
        // the WBS record.
        BigDecimal absoluteDuration = TaskUtil.getDaysBetweenTwoDate(project.getPkValue(),
                wbs.getDate("planstarttime"), wbs.getDate("planendtime"), this.getAppId());
        taskEntry.set("absoluteduration", absoluteDuration);
        taskEntry.set("enable", kd.pmgt.pmbs.common.enums.EnableEnum.ENABLE.getValue());
        // The key-node task type is looked up by number each time a row is filled, so filling many
        // rows runs one query per row.
        QFilter taskTypeFilter = new QFilter("number", "=", TaskTypeEnum.KEYNODE.getValue());
        DynamicObject taskType = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(), "tasktype"),
                "id", new QFilter[]{taskTypeFilter});
        taskEntry.set("tasktype", taskType);
        // Without a stage link the actual end time is never set, even at 100 percent.
        if (projectStatus == null) {
            return;
        }
        // Example: schedule 100 with a stage link takes the project approval's audit date as
        // realendtime.
        if (BigDecimal.valueOf(100).compareTo(schedule) == 0) {
            QFilter projectFilter = new QFilter("pro", "=", project.getPkValue());
            DynamicObject projectApproval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", "auditdate",
                    projectFilter.toArray());
            if (projectApproval != null) {
                taskEntry.set("realendtime", projectApproval.getDate("auditdate"));
            }
        }
    }

    /**
     * Loads the project's status records with their project, stage, stage name and percentage,
     * ordered by the stage's serial, so generated rows follow stage order.
     */
    protected  DynamicObject[] getProStatus(DynamicObject project) {
        QFilter projectIdFilter = new QFilter("project", "=", project.getPkValue());
        String selectProperties = String.join(",", "project", "projectstage", "stagename", "statuspercent");
        // The sort key makes the position of each stage in the array match its serial order.
        return BusinessDataServiceHelper.load("pmas_prostatus", selectProperties,
                projectIdFilter.toArray(), "projectstage.serial");
    }

    /**
     * Copies the source percentage onto the row when it differs and appends a tip line. It returns
     * true when the incoming flag was already true or a change was made. Example: a row at 60 with
     * a source at 100 becomes 100, gets today's date as actual end, and the tip gains one line.
     */
    private boolean updateEntityPercent(boolean needUpdate, StringBuilder tipsMsg, DynamicObject taskEntry, BigDecimal sourcePercent) {
        BigDecimal taskPercent = taskEntry.getBigDecimal("percent");
        // compareTo ignores scale, so 100 and 100.00 count as equal and produce no update.
        if (sourcePercent.compareTo(taskPercent) != 0) {
            needUpdate = true;
            tipsMsg.append(String.format(ResManager.loadKDString("\u4efb\u52a1\u201c%s\u201d\u7684\u5b8c\u6210\u767e\u5206\u6bd4\u5df2\u52a0\u8f7d\u4e3a\u6700\u65b0\u6570\u636e\u3002",
                    "PmMasterPlanEditPlugin_39", "pmgt-pmpt-formplugin", new Object[0]),
                    taskEntry.getString("name")));
            tipsMsg.append("\n");
            taskEntry.set("percent", sourcePercent);
            // The actual end time is set to the current moment, not to any date from the source
            // record.
            if (sourcePercent.compareTo(BigDecimal.valueOf(100)) == 0) {
                taskEntry.set("realendtime", new Date());
            }
        }
        return needUpdate;
    }

    /**
     * Checks only the first selected row, upgrades every selected row, and then shrinks the former
     * parent's dates to its remaining children.
     */
    protected void upgradeOperation(int[] selRows) {
        if (selRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u5347\u7ea7\u7684\u884c\u3002",
                    "PmMasterPlanEditPlugin_40", "pmgt-pmpt-formplugin", new Object[0]));
            return;
        }
        int curIndex = selRows[0];
        DynamicObjectCollection entries = this.getModel().getEntryEntity("taskentity");
        DynamicObject task = entries.get(curIndex);
        DynamicObject proStage = task.getDynamicObject("projectstatus");
        DynamicObject wbs = task.getDynamicObject("wbs");
        if (wbs != null && wbs.getInt("level") == 1) {
            this.getView().showTipNotification(ResManager.loadKDString("\u9009\u4e2d\u7684\u4efb\u52a1\u4e3aWBS\u6570\u636e\uff0c\u4e0d\u5141\u8bb8\u5347\u7ea7\u3002",
                    "PmMasterPlanEditPlugin_41", "pmgt-pmpt-formplugin", new Object[0]));
            return;
        } else if (proStage != null) {
            this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u9009\u4e2d\u4efb\u52a1\u4e3a\u9879\u76ee\u9636\u6bb5\u6570\u636e\uff0c\u4e0d\u5141\u8bb8\u5347\u7ea7\u3002",
                    "PmMasterPlanEditPlugin_17", "pmgt-pmpt-formplugin", new Object[0]));
            return;
        }
        DynamicObject preTask = task.getDynamicObject("pretask");
        if (preTask != null) {
            throw new KDBizException(ResManager.loadKDString("\u5f53\u524d\u9009\u4e2d\u4efb\u52a1\u5b58\u5728\u524d\u7f6e\u4efb\u52a1\uff0c\u4e0d\u80fd\u5347\u7ea7\u3002",
                    "PmMasterPlanEditPlugin_18", "pmgt-pmpt-formplugin", new Object[0]));
        }
        // The parent is found before the upgrade, because upgradeRow changes the row's pid.
        String parentPk = task.getString("pid");
        // If no earlier row has the pid as its key, the row just above is used as the parent. For
        // the first row that gives -1, which settingTimeByChildren ignores.
        int parentIndex = curIndex - 1;
        // The search only walks backwards, because a parent always comes before its children in
        // the tree order.
        for (int index = parentIndex; index >= 0; --index) {
            DynamicObject entry = entries.get(index);
            if (StringUtils.equals(entry.getPkValue().toString(), parentPk)) {
                parentIndex = index;
                break;
            }
        }
        // Like downgrade, the utility receives all selected rows while the checks above covered
        // only the first.
        TreeEntryUtils.upgradeRow(this.getView(), this.getModel(), selRows,
                MetaDataUtil.getEntityId(this.getAppId(), "masterplan"), this.getAppId());
        // The former parent's dates are recomputed from the children it still has after the
        // upgrade.
        settingTimeByChildren(parentIndex);
    }

    /**
     * Sets a parent row's start to the earliest start of its direct children, and its end and
     * target finish to the latest. Children with null dates are ignored, and each field is only
     * written when at least one child has it. Example: children starting on the 3rd and the 1st
     * give the 1st; children ending on the 10th and the 12th give the 12th.
     */
    private void settingTimeByChildren(int rowIndex) {
        if (rowIndex < 0) return;
        DynamicObjectCollection entries = this.getModel().getEntryEntity("taskentity");
        DynamicObject row = this.getModel().getEntryRowEntity("taskentity", rowIndex);
        long id = Long.parseLong(row.getPkValue().toString());
        // Rows with id 0 are skipped, because the loops below treat pid 0 as having no parent and
        // would never match.
        if (id == 0) return;
        // Each of the three fields is scanned separately over all rows, so a child can add to one
        // field and not another.
        Date firstStartTime = null;
        for (DynamicObject entry : entries) {
            Long parentId = entry.getLong("pid");
            // Only direct children, whose pid equals this row's id, are considered; grandchildren
            // are not.
            if (parentId != 0 && id == parentId) {
                Date planStartTime = entry.getDate("planstarttime");
                if (null == planStartTime) {
                    continue;
                }
                if (null == firstStartTime) {
                    firstStartTime = planStartTime;
                }
                // The first non-null value seeds the minimum, so the comparison never runs against
                // null.
                firstStartTime = planStartTime.compareTo(firstStartTime) < 0 ? planStartTime : firstStartTime;
            }
        }
        if (null != firstStartTime) {
            this.getModel().setValue("planstarttime", firstStartTime, rowIndex);
        }

        // The end date keeps the latest value.
        Date lastEndTime = null;
        for (DynamicObject entry : entries) {
            Long parentId = entry.getLong("pid");
            if (parentId != 0 && id == parentId) {
                Date planEndTime = entry.getDate("planendtime");
                if (null == planEndTime) {
                    continue;
                }
                if (null == lastEndTime) {
                    lastEndTime = planEndTime;
                }
                // A later child end replaces the current maximum.
                lastEndTime = planEndTime.compareTo(lastEndTime) > 0 ? planEndTime : lastEndTime;
            }
        }
        if (null != lastEndTime) {
            this.getModel().setValue("planendtime", lastEndTime, rowIndex);
        }

        // The target finish date also keeps the latest value among the children.
        Date lastAimFinishTime = null;
        for (DynamicObject entry : entries) {
            Long parentId = entry.getLong("pid");
            if (parentId != 0 && id == parentId) {
                Date aimFinishTime = entry.getDate("aimfinishtime");
                if (null == aimFinishTime) {
                    continue;
                }
                if (null == lastAimFinishTime) {
                    lastAimFinishTime = aimFinishTime;
                }
                lastAimFinishTime = aimFinishTime.compareTo(lastAimFinishTime) > 0 ? aimFinishTime : lastAimFinishTime;
            }
        }
        if (null != lastAimFinishTime) {
            this.getModel().setValue("aimfinishtime", lastAimFinishTime, rowIndex);
        }

    }

    /**
     * Handles confirm replies by callback id. Ids not matched here go to OperationStrategy, so the
     * parent's confirms keep working.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Reply to the project-switch prompt. Yes clears the pending keys and switches to the
        // cached project. Any other answer puts the previous project back, or clears the field
        // when no previous id is cached.
        if ("showProjectListCallBack".equalsIgnoreCase(callBackId)) {//切换项目确认
            // The "oldProject" key is removed before switching, so the project change fired by the
            // switch does not prompt again.
            if (MessageBoxResult.Yes.equals(result)) {
                this.getView().getPageCache().remove("oldProject");
                String projectId = this.getView().getPageCache().get("projectPk");
                Long projectPk = Long.parseLong(projectId);
                this.getView().getPageCache().remove("projectPk");
                this.switchProject(projectPk);
            } else {
                // Restoring the old project fires propertyChanged, which sees "oldProject" and
                // removes it instead of asking again.
                String oldProject = this.getView().getPageCache().get("oldProject");
                if (oldProject != null) {
                    // The old project is reloaded by id as a bd_project record, so the field gets
                    // a full object rather than a bare id.
                    DynamicObject project = BusinessDataServiceHelper.loadSingle(Long.parseLong(oldProject), EntityMetadataCache.getDataEntityType("bd_project"));
                    this.getModel().setValue("project", project);
                } else {
                    this.getModel().setValue("project", null);
                }
            }
        } else if (callBackId.equals(DELETE_TASK_CONFIRM)) {
            // On Yes, each selected row is expanded with all its descendants before deletion, so
            // parents and children go together.
            if (MessageBoxResult.Yes.equals(result)) {
                TreeEntryGrid grid = this.getControl("taskentity");
                int[] selRows = grid.getSelectRows();
                // A set absorbs rows reached both as selections and as descendants.
                Set<Integer> selectRows = new HashSet<>(16);
                for (int row : selRows) {
                    selectRows.add(row);
                    selectChildren(row, selectRows);
                }
                // The set's iteration order is used as the delete order passed on.
                selRows = selectRows.stream().mapToInt(Integer::valueOf).toArray();
                // Runs the parent's delete checks on the expanded rows, including descendants that
                // deleteTaskEntry never checked.
                deleteTaskCheck(selRows);
                Set<String> deletePks = new HashSet<>(selRows.length);
                //删除前置任务被 依赖的关系
                for (int selectRow : selRows) {
                    DynamicObject entry = this.getModel().getEntryRowEntity("taskentity", selectRow);
                    String pkValue = entry.getPkValue().toString();
                    deletePks.add(pkValue);
                }
                // Keys are collected before deleting, because row indices stop matching once rows
                // are removed. Pre-task links pointing at these rows are cleared first.
                deletePreTask(deletePks);
                // After deleting, the cache is updated and the tree rebuilt, so pids and levels
                // match the remaining rows.
                this.getModel().deleteEntryRows("taskentity", selRows);
                this.getModel().updateCache();
                rebuildTreeStructure();
                afterDeleteTask();
                this.getView().updateView("taskentity");
                int entryRowNum = this.getModel().getEntryEntity("taskentity").getRowCount();
                // When no rows remain, the two panels are hidden.
                if (entryRowNum == 0) {
                    this.getView().setVisible(false, new String[]{"advconap2"});
                    this.getView().setVisible(false, new String[]{"advconap1"});
                }
            }
        } else if ("importtask".equalsIgnoreCase(callBackId)) {
            // Task import only runs after the user confirms.
            if (MessageBoxResult.Yes.equals(result)) {
                importTaskOperation();
            }
        } else if (NEW_TASK_CONFIRM.equalsIgnoreCase(callBackId)) {
            // Rows are taken from the current grid selection, because the confirm reply carries
            // none.
            TreeEntryGrid grid = this.getControl("taskentity");
            int[] selRows = grid.getSelectRows();
            if (MessageBoxResult.Yes.equals(result)) {
                // On Yes, the keys collected are the selected rows' parent ids, so pre-task links
                // pointing at those parents are cleared and the rows stay.
                Set<String> deletePks = new HashSet<>(selRows.length);
                //删除前置任务被 依赖的关系
                for (int selectRow : selRows) {
                    DynamicObject entry = this.getModel().getEntryRowEntity("taskentity", selectRow);
                    String pidPkValue = entry.getString("pid");
                    deletePks.add(pidPkValue);
                }
                deletePreTask(deletePks);
            } else {
                // Any other answer removes the selected rows; both outcomes then refresh the cache
                // and rebuild the tree.
                this.getModel().deleteEntryRows("taskentity", selRows);
            }
            this.getModel().updateCache();
            this.rebuildTreeStructure();
            this.getView().updateView("taskentity");
        } else {
            // A new strategy is created with the callback id and handles confirms this editor does
            // not match itself.
            new OperationStrategy(callBackId).confirmCallBack(this, messageBoxClosedEvent);

        }

    }

    /**
     * Adds every descendant of a row to the set, depth first. Example: A at 0, B at 1 with pid A,
     * and C at 2 with pid B: starting at 0 adds 1, and the recursion from 1 adds 2.
     */
    private void selectChildren(int row, Set<Integer> selectRows) {
        int count = this.getModel().getEntryRowCount("taskentity");
        String pkId = this.getModel().getEntryRowEntity("taskentity", row).getPkValue().toString();
        // Only rows after the given row are scanned, since children always follow their parent in
        // the entry order.
        for (int index = row + 1; index < count; index++) {
            DynamicObject task = this.getModel().getEntryRowEntity("taskentity", index);
            // The pid is compared as text with the parent's primary key text.
            if (task.getString("pid").equals(pkId)) {
                selectRows.add(index);
                selectChildren(index, selectRows);
            }
        }
    }

    /**
     * After the parent's handling, a click on the template-file column downloads the template for
     * the clicked result-document row's attachment type.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        super.hyperLinkClick(hyperLinkClickEvent);
        String fieldName = hyperLinkClickEvent.getFieldName();
        if ("templatefile".equals(fieldName)) {
            PmPlanAchieveHelper.downLoadTemplateFile(this.getView(), "taskresultdocentry", "attachtype");
        }

    }

    /**
     * Adds relative days on the calendar of the project together with the header org. The org must
     * be set, because its key is read without a null check.
     */
    protected Date getDateAfterAddRelativeDays(Object projectId, Date preTaskPlanEndTime, Integer relativeDuration, String appId) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        return TaskUtil.getDateAfterAddRelativeDays(projectId, org.getPkValue(), preTaskPlanEndTime, relativeDuration, appId);
    }

    /**
     * Counts working days between two dates on the project and header-org calendar; it also reads
     * the org without a null check.
     */
    protected BigDecimal getDaysBetweenTwoDate(Object projectId, Date planStartTime, Date planEndTime, String appId) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        return TaskUtil.getDaysBetweenTwoDate(projectId, org.getPkValue(), planStartTime, planEndTime, appId);
    }

    /**
     * Adds working days to a start date on the project and org calendar, unboxing the Integer
     * duration first.
     */
    protected Date getDateAfterAddDays(Object projectId, Date planStartTime, Integer relativeDuration, String appId) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        return TaskUtil.getDateAfterAddDays(projectId, org.getPkValue(), planStartTime, relativeDuration.intValue(), appId);
    }

    /**
     * Limits the start, end and target-finish date pickers to the first and last day of the
     * project and org calendar. With no project or no org, the existing limits are kept.
     */
    protected void setDateEditRange() {
        DateEdit planStartTime = this.getControl("planstarttime");
        DateEdit planEndTime = this.getControl("planendtime");
        DateEdit aimFinishTime = this.getControl("aimfinishtime");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject project = this.getModel().getDataEntity().getDynamicObject("project");
        // The project is read from the data entity and the org from the model, and both must be
        // non-null.
        if (project != null && org != null) {
            Object projectId = project.getPkValue();
            // The helpers return calendar-like objects whose time is applied as the same bounds to
            // all three date fields.
            Date firstDay = TaskUtil.getFirstDayByProAndOrg(projectId, org.getPkValue(), this.getAppId()).getTime();
            Date endDay = TaskUtil.getEndDayByProjectAndOrg(projectId, org.getPkValue(), this.getAppId()).getTime();
            planStartTime.setMinDate(firstDay);
            planStartTime.setMaxDate(endDay);
            planEndTime.setMinDate(firstDay);
            planEndTime.setMaxDate(endDay);
            aimFinishTime.setMinDate(firstDay);
            aimFinishTime.setMaxDate(endDay);
        }

    }
}
