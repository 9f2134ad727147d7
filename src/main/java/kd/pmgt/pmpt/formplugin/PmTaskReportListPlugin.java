/*
 * Customizes the project task report list: when the list is filtered, it reshapes the user's
 * filter conditions, runs one task query and replaces every filter with a single id-in list of the
 * tasks the user may see. filterContainerInit runs first and records in the page cache whether the
 * user is a super user and which projects the user may pick. Those cache entries are then read by
 * buildProComboItems, filterContainerBeforeF7Select and filterPerson. setFilter calls
 * firstSetFilters, which uses filterPerson and filterLastTask and caches the resulting task ids
 * for reuse. Hyperlink clicks open the latest audited progress report or the meeting-resolution
 * tab, and the batch mark-completed path checks permission, drops tasks already finished or in
 * workflow, and asks for confirmation.
 */
package kd.pmgt.pmpt.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterGridView;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListCache;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.api.IWorkflowService;
import kd.pccs.placs.business.model.ProgressReportConstant;
import kd.pccs.placs.common.enums.PlanEnum;
import kd.pccs.placs.common.enums.RiskColorEnum;
import kd.pccs.placs.common.enums.StatusEnum;
import kd.pccs.placs.common.enums.TaskTypeEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.common.utils.permission.PermServiceHelper;
import kd.pccs.placs.formplugin.TaskReportListPlugin;
import kd.pmgt.pmbs.business.helper.UserOrgRangeHelper;
import kd.pmgt.pmbs.business.helper.project.ProjectF7FilterHelper;
import kd.pmgt.pmbs.business.helper.project.ProjectPermFilterHelper;
import kd.pmgt.pmbs.business.helper.project.ProjectTeamPermissionHelper;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.EnableEnum;
import kd.pmgt.pmbs.common.utils.BuildCommonFilterList;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;
import kd.pmgt.pmbs.common.utils.StageStatusHelper;

public class PmTaskReportListPlugin extends TaskReportListPlugin {


    /**
     * Used for the timing and filter-content info logs written while the filters are rebuilt.
     */
    private static final Log logger = LogFactory.getLog(PmTaskReportListPlugin.class);

    /**
     * Callback id passed to the confirm dialog in batchMarkCompleted, so the user's answer can be
     * matched to that prompt.
     */
    private static final String PLBZWC = "plbzwc";


    /**
     * Returns the path project.pmascreateorg.id, which callers use as the property holding the
     * project's org for this list.
     */
    protected String getProjectOrg() {
        return "project.pmascreateorg.id";
    }

    /**
     * Returns the bare field name pmascreateorg: the same org field as getProjectOrg, without the
     * project prefix and id suffix.
     */
    protected String setProjectBizOrgFileName (){
        return "pmascreateorg";
    }


    /**
     * Builds the project filter's options from the projects the user may access and caches their
     * ids under projectitem for filterContainerBeforeF7Select. Returns null for a super user or an
     * admin user, which tells filterContainerInit to keep the column's own options. isSuper is
     * written by filterContainerInit, so that put must happen before this call.
     */
    public List<ComboItem> buildProComboItems(List<Long> orgList, String userId) {
        String isSuper = getPageCache().get("isSuper");
        if(StringUtils.equals("true", isSuper)) {
            return null;
        }
        boolean adminUser = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
        if(adminUser) {
            return null;
        }

        IListView listView = (IListView) getView();
        String formId = listView.getBillFormId();
        String orgKey = ProjectPermFilterHelper.getOrgKey(formId);
        String orgFilterKey = ProjectPermFilterHelper.getOrgFilterKey(formId);
        boolean isTeamPerm = ProjectPermFilterHelper.getTeamPermSysParam();
        // The per-org permission map is only written to the log here; the project set below is
        // loaded from orgList and the team-permission setting instead.
        Map<String, Set<Long>> hasPermOrgMap = ProjectPermFilterHelper.getHasPermOrgMap(listView, orgKey, orgFilterKey);
        logger.info("[" + "项目云项目权限日志" + "]：" + "开始重构项目过滤条件值，组织条件参数：" + "{}", hasPermOrgMap);

        // Project ids come from the team-permission helper. It combines the project F7 base
        // filter, the team-permission system setting, the current user, the permitted orgs and
        // this list's form id.
        Set<Long> projectIdList = ProjectTeamPermissionHelper.loadHasPermProjects(ProjectF7FilterHelper.getProjectQFilter(),
                isTeamPerm, Boolean.TRUE, RequestContext.get().getCurrUserId(), orgList, getAppId(), formId);
        // Cached as JSON so the project F7 lookup, which runs in a later request, can restrict
        // itself to the same projects.
        getPageCache().put("projectitem", SerializationUtils.toJsonString(projectIdList));
        QFilter qFilter = new QFilter("id", "in", projectIdList);
        return BuildCommonFilterList.buildComboItem("bd_project", qFilter);
    }


    /**
     * Limits the project F7 picker to the projects cached by buildProComboItems. When nothing was
     * cached, as for super and admin users, the picker is left unfiltered.
     */
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String fieldName = args.getFieldName();
        if("project.id".equals(fieldName) || "project.name".equals(fieldName)) {
            String projItemStr = getPageCache().get("projectitem");
            if(StringUtils.isNotEmpty(projItemStr)) {
                // The cached ids are parsed as strings, with fastjson turning each JSON number
                // into its text, and are then converted back to Long values for the id filter.
                List<String> projItems = JSON.parseObject(projItemStr, new TypeReference<ArrayList<String>>(){}, new Feature[0]);
                List<Long> projItemList = projItems.stream().map(Long::parseLong).collect(Collectors.toList());
                args.addCustomQFilter(new QFilter("id", "in", projItemList));
            }
        }
    }

    /**
     * Builds the list of task ids the view shows and replaces all incoming filters with one id-in
     * filter over it. The firstLoad flag alternates between calls. A full run sets it to true and
     * caches the ids in taskIds. The next call reuses those ids and sets the flag to false, so the
     * call after that computes again.
     */
    public void firstSetFilters(SetFilterEvent e) {
        String firstLoad = getPageCache().get("firstLoad");
        // 如果是第二次打开
        if(StringUtils.equals("true", firstLoad)) {
            // On the reuse path, an empty or missing taskIds entry leaves the incoming filters as
            // they are.
            String taskIds = getPageCache().get("taskIds");
            if(StringUtils.isNotEmpty(taskIds)) {
                List<Object> taskList = SerializationUtils.fromJsonStringToList(taskIds, Object.class);
                QFilter taskFilter = new QFilter("id", "in", taskList);
                e.getQFilters().clear();
                e.getQFilters().add(taskFilter);
            }
            getPageCache().put("firstLoad", "false");
            return;
        }

        long startTime = System.currentTimeMillis();
        logger.info(String.format("开始处理过滤条件: %s", startTime));
        List<QFilter> realFilterList = e.getQFilters();
        long userId = RequestContext.get().getCurrUserId();
        QFilter logicalQFilter = null;
        QFilter colorQFilter = null;


        logger.info(String.format("<<<<<log>>>>> e.getQFilters(): %s", realFilterList));
        // The cached list filter parameter is read only so it can be logged next to the incoming
        // filters.
        ListCache listCache = new ListCache(getPageCache());
        List<QFilter> cacheFilterList = listCache.getListViewFilterParameter().getQFilters();
        logger.info(String.format("<<<<<log>>>>> filterList: %s", cacheFilterList));


        // Uses an explicit iterator because both the logical branch and the risk-color branch
        // remove the current filter, and the rebuilt replacement is added after the loop.
        for (Iterator<QFilter> iterator = realFilterList.iterator(); iterator.hasNext();) {
            QFilter filter = iterator.next();
            if (StringUtils.equalsIgnoreCase(filter.getProperty(), "logical")) {
                iterator.remove();
                Object value = filter.getValue();
                // A multi-select filter carries a list of values and a single-select one carries a
                // plain value; both are normalised to a list of strings.
                List<String> resTypeList = new ArrayList<>(10);
                if (value instanceof List) { //列表
                    for (Object obj : (List) value) {
                        resTypeList.add((String) obj);
                    }
                } else {  //非列表
                    resTypeList.add((String) value);
                }

                // Starting from id = 0 gives a base that each chosen role can be OR-ed onto. Value
                // 1 matches the responsible person, 2 a cooperating person and 3 a sharer, each
                // compared with the current user. Values outside 1 to 3 add nothing, so with none
                // of them the filter stays id = 0 alone.
                logicalQFilter = new QFilter("id", "=", 0);
                for (String resType : resTypeList) {
                    switch (resType) {
                        case "1":
                            logicalQFilter.or("responsibleperson", "=", userId);
                            break;
                        case "2":
                            logicalQFilter.or("multicooperationperson.fbasedataid.id", "=", userId);
                            break;
                        case "3":
                            logicalQFilter.or("sharer", "=", userId);
                            break;
                        default:
                            break;
                    }
                }
            } else if (StringUtils.equalsIgnoreCase(filter.getProperty(), "riskcolor")) {
                // Passes the same iterator so getQFilter can remove the risk-color filter in
                // place. If a later riskcolor filter appears, its result replaces the earlier one.
                colorQFilter = getQFilter(filter, iterator, colorQFilter);
            }
        }



        // Rebuilt filters are appended only after iteration ends, because adding to the list
        // during the loop would break the iterator.
        if (logicalQFilter != null) {
            realFilterList.add(logicalQFilter);
        }
        if (colorQFilter != null) {
            realFilterList.add(colorQFilter);
        }

        // Adds the visibility rule from filterPerson; null means a super or admin user with no
        // person restriction.
        QFilter personFilter = filterPerson();
        if(personFilter != null) {
            realFilterList.add(personFilter);
        }
        // Only the latest audited version of a task is considered, and only when it is not itself
        // a relation copy (relationtask = 0).
        QFilter latestTaskFilter = new QFilter("islatest", "=", "1").and("status", "=", StatusEnum.CHECKED.getValue())
                .and("relationtask", "=", 0);
        realFilterList.add(latestTaskFilter);

        // Queries only the fields filterLastTask needs to sort tasks by plan type, plan, task
        // source and meeting task.
        DataSet taskData = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pmpt_task", "id,belongplantype," +
                        "belongplantype.number,planid,tasksource,tasksource.number,meettask",
                realFilterList.toArray(new QFilter[realFilterList.size()]), null);
        List<Object> taskList = new ArrayList<>();
        filterLastTask(taskData, taskList);
        taskData.close();

        // The computed ids replace every earlier filter, so the user's conditions take effect only
        // through the query above.
        QFilter taskFilter = new QFilter("id", "in", taskList);
        e.getQFilters().clear();
        e.getQFilters().add(taskFilter);

        long endTime = System.currentTimeMillis();
        logger.info(String.format("处理过滤条件结束: %s", endTime));

        getPageCache().put("firstLoad", "true");
        // The ids are cached for the next call, which the firstLoad flag sends down the reuse
        // branch.
        getPageCache().put("taskIds", SerializationUtils.toJsonString(taskList));
    }

    /**
     * Rewrites a riskcolor filter whose values include the no-color option, because tasks without
     * a color are matched as any color other than red or yellow. The original filter is removed
     * through the caller's iterator, so this must be called right after that iterator's next().
     * Without the no-color option, the filter stays in the list untouched and the incoming
     * colorQFilter is returned unchanged.
     */
    public QFilter getQFilter(QFilter filter, final Iterator<QFilter> iterator, QFilter colorQFilter) {
        Object riskColor = filter.getValue();
        List<String> colorList = new ArrayList<>(10);
        if (riskColor instanceof List) { //列表
            for (Object obj : (List) riskColor) {
                colorList.add((String) obj);
            }
        } else {  //非列表
            colorList.add((String) riskColor);
        }

        // 重构风险颜色过滤条件（过滤没颜色的过滤条件转化为不在红黄的颜色的过滤条件）
        if (colorList.contains(RiskColorEnum.NOCOLOR.getValue())) {
            iterator.remove();
            colorList.remove(RiskColorEnum.NOCOLOR.getValue());
            List<String> colors = new ArrayList<>();
            colors.add(RiskColorEnum.RED.getValue());
            colors.add(RiskColorEnum.YELLOW.getValue());
            // Example: selecting red and no color gives riskcolor in (red) or riskcolor not in
            // (red, yellow). Selecting only no color leaves an empty in-list, so the not-in branch
            // alone decides.
            colorQFilter = new QFilter("riskcolor", "in", colorList).or(new QFilter("riskcolor", "not in", colors));

        }
        return colorQFilter;
    }

    /**
     * Sorts the queried tasks into plan groups and adds to taskList the tasks whose plan is
     * published. Of the other tasks, only those from an enabled task source matching the
     * assign-task type, or those that carry a meeting task, are added. Personal-plan tasks are
     * added at once, with no plan check. The DataSet is consumed by the loop.
     */
    protected void filterLastTask(DataSet taskData, List<Object> taskList) {
        List<Map<String, Object>> mainPlanTasks = new ArrayList<>();
        List<Map<String, Object>> deptPlanTasks =  new ArrayList<>();
        List<Map<String, Object>> specialPlanTasks =  new ArrayList<>();
        Map<String, Set<Long>> planIdMap = new HashMap<>();
        // A set of id/number maps, so repeated task sources collapse to one entry before the
        // enabled-source lookup.
        Set<Map<String, Object>> taskSourceSet = new HashSet<>();

        while (taskData.hasNext()) {
            Row task = taskData.next();
            Long taskId = task.getLong("id");
            Long meetTaskId = task.getLong("meettask");
            // Each task is reduced to a small map holding taskId plus, when non-zero, meetTaskId
            // and the task source id and number; the later steps read only these keys.
            Map<String, Object> taskMap = new HashMap<>(5);
            taskMap.put("taskId", taskId);
            if(meetTaskId != null && meetTaskId != 0) {
                taskMap.put("meetTaskId", meetTaskId);
            }
            Long taskSource = task.getLong("tasksource");
            String sourceNumber = task.getString("tasksource.number");
            if (taskSource != null && taskSource != 0) {
                Map<String, Object> sourceMap = new HashMap<>(5);
                sourceMap.put("id",taskSource);
                sourceMap.put("number", sourceNumber);
                taskSourceSet.add(sourceMap);
                taskMap.put("taskSourceId", taskSource);
                taskMap.put("sourceNumber", sourceNumber);
            }

            Long belongType = task.getLong("belongplantype");
            String number = task.getString("belongplantype.number");
            Long planId = task.getLong("planid");
            taskMap.put("planId", planId);
            // A missing or zero plan type sends the task to the special-plan group, the same as
            // any unrecognised type number.
            if (belongType == null || belongType == 0) {
                Set<Long> planIdSet = planIdMap.get("specialPlan");
                if (planIdSet == null) {
                    planIdSet = new HashSet<>();
                }
                planIdSet.add(planId);
                planIdMap.put("specialPlan", planIdSet);
                specialPlanTasks.add(taskMap);
            } else {
                // Personal-plan tasks skip the group maps entirely and go straight into the
                // result.
                if (StringUtils.equalsIgnoreCase(number, "PERSONALPLAN_S")) {
                    taskList.add(task.getLong("id"));
                } else if (StringUtils.equalsIgnoreCase(number, "MASTERPLAN_S")) {
                    Set<Long> planIdSet = planIdMap.get("mainPlan");
                    if(planIdSet == null) {
                        planIdSet = new HashSet<>();
                    }
                    planIdSet.add(planId);
                    planIdMap.put("mainPlan", planIdSet);
                    mainPlanTasks.add(taskMap);
                } else if (StringUtils.equalsIgnoreCase(number, "TRANSACTIONPLAN_S")) {
                    Set<Long> planIdSet = planIdMap.get("deptPlan");
                    if(planIdSet == null) {
                        planIdSet = new HashSet<>();
                    }
                    planIdSet.add(planId);
                    planIdMap.put("deptPlan", planIdSet);
                    deptPlanTasks.add(taskMap);
                } else if (StringUtils.equalsIgnoreCase(number, "DECOMPOSITIONTASK_S")) {
                    Set<Long> planIdSet = planIdMap.get("deptPlan");
                    if(planIdSet == null) {
                        planIdSet = new HashSet<>();
                    }
                    planIdSet.add(planId);
                    planIdMap.put("deptPlan", planIdSet);
                    deptPlanTasks.add(taskMap);
                } else {
                    Set<Long> planIdSet = planIdMap.get("specialPlan");
                    if(planIdSet == null) {
                        planIdSet = new HashSet<>();
                    }
                    planIdSet.add(planId);
                    planIdMap.put("specialPlan", planIdSet);
                    specialPlanTasks.add(taskMap);
                }
            }
        }

        // For each non-empty group, one query collects which of the group's plan ids are published
        // plans of the matching entity, and the group is marked published when all of them are.
        // Example: main-plan tasks in plans 10 and 11 with only plan 11 published leave the group
        // unmarked, so the tasks of plan 10 are judged one by one below.
        QFilter statusFilter = new QFilter("planstatus", "=", PlanEnum.PUBLISHED.getValue());
        Map<String, Boolean> allPublishedMap = new HashMap<>(16);
        Set<Long> publishedPlanIds = new HashSet<>();
        if (mainPlanTasks.size() > 0) {
            boolean allPublished = false;
            if(planIdMap.get("mainPlan") != null) {
                QFilter idFilter = new QFilter("id", "in", planIdMap.get("mainPlan"));
                DynamicObjectCollection plans = QueryServiceHelper.query(MetaDataUtil.getEntityId(
                        this.getAppId(), "masterplan"), "id", new QFilter[]{idFilter, statusFilter});
                plans.forEach(plan -> publishedPlanIds.add(plan.getLong("id")));
                allPublished = plans.size() == planIdMap.get("mainPlan").size();
            }
            allPublishedMap.put("mainPlan", allPublished);
        }
        if (deptPlanTasks.size() > 0) {
            boolean allPublished = false;
            if(planIdMap.get("deptPlan") != null) {
                QFilter idFilter = new QFilter("id", "in", planIdMap.get("deptPlan"));
                DynamicObjectCollection plans = QueryServiceHelper.query(MetaDataUtil.getEntityId(
                        this.getAppId(), "deptplan"), "id", new QFilter[]{idFilter, statusFilter});
                plans.forEach(plan -> publishedPlanIds.add(plan.getLong("id")));
                allPublished = plans.size() == planIdMap.get("deptPlan").size();
            }
            allPublishedMap.put("deptPlan", allPublished);
        }
        if (specialPlanTasks.size() > 0) {
            boolean allPublished = false;
            if(planIdMap.get("specialPlan") != null) {
                QFilter idFilter = new QFilter("id", "in", planIdMap.get("specialPlan"));
                DynamicObjectCollection plans = QueryServiceHelper.query(MetaDataUtil.getEntityId(
                        this.getAppId(), "specialplan"), "id", new QFilter[]{idFilter, statusFilter});
                plans.forEach(plan -> publishedPlanIds.add(plan.getLong("id")));
                allPublished = plans.size() == planIdMap.get("specialPlan").size();
            }
            allPublishedMap.put("specialPlan", allPublished);
        }

        // Task-source numbers are looked up only when some grouped task exists and some task
        // source was seen. Only enabled sources are kept, so a disabled source maps to nothing.
        Map<Long, String> taskSourceMap = new HashMap<>();
        if((mainPlanTasks.size() > 0 || deptPlanTasks.size() > 0 || specialPlanTasks.size() > 0) &&
                taskSourceSet.size() > 0) {
            // The enable field is compared with the first character of the yes value.
            QFilter enableFilter = new QFilter("enable", "=", DefaultEnum.YES.getValue().charAt(0));
            Set<Object> idSet = taskSourceSet.stream().map(taskSource -> taskSource.get("id"))
                    .collect(Collectors.toSet());
            QFilter taskSourceFilter = new QFilter("id", "in", idSet);
            DynamicObjectCollection taskSources = QueryServiceHelper.query(MetaDataUtil.getEntityId(this.getAppId(),
                            "tasksource"), "id,number",
                    new QFilter[]{taskSourceFilter, enableFilter});
            if (taskSources.size() > 0) {
                for (DynamicObject taskSource : taskSources) {
                    taskSourceMap.put(taskSource.getLong("id"), taskSource.getString("number"));
                }
            }
        }

        // When the group is published, every task id goes in. Otherwise a task is kept only when
        // its plan is published, when its enabled source number equals the assign-task value,
        // ignoring case, or when it has a meeting task. A task with no source looks up id 0, finds
        // no entry and uses the empty string.
        if(mainPlanTasks.size() > 0) {
            Boolean mainPlan = allPublishedMap.get("mainPlan");
            if(mainPlan != null && mainPlan) {
                List<Object> taskIds = mainPlanTasks.stream().map(task -> task.get("taskId"))
                        .collect(Collectors.toList());
                taskList.addAll(taskIds);
            } else {
                for (Map<String, Object> task : mainPlanTasks) {
                    Object taskSource = task.get("taskSourceId");
                    Long taskSourceId = taskSource == null ? 0l : Long.parseLong(taskSource.toString());
                    String taskSourceNumber = taskSourceMap.get(taskSourceId) == null ? "" :
                            taskSourceMap.get(taskSourceId);
                    if (publishedPlanIds.contains(task.get("planId")) ||
                            StringUtils.equalsIgnoreCase(taskSourceNumber, TaskTypeEnum.ASSIGNTASK.getValue()) ||
                            task.get("meetTaskId") != null) {
                        taskList.add(task.get("taskId"));
                    }
                }
            }
        }

        // The same rule as the main-plan group, applied to dept-plan tasks with their own
        // published check.
        if(deptPlanTasks.size() > 0) {
            Boolean deptPlan = allPublishedMap.get("deptPlan");
            if(deptPlan != null && deptPlan) {
                List<Object> taskIds = deptPlanTasks.stream().map(task -> task.get("taskId"))
                        .collect(Collectors.toList());
                taskList.addAll(taskIds);
            } else {
                for (Map<String, Object> task : deptPlanTasks) {
                    Object taskSource = task.get("taskSourceId");
                    Long taskSourceId = taskSource == null ? 0l : Long.parseLong(taskSource.toString());
                    String taskSourceNumber = taskSourceMap.get(taskSourceId) == null ? "" :
                            taskSourceMap.get(taskSourceId);
                    if (publishedPlanIds.contains(task.get("planId")) ||
                            StringUtils.equalsIgnoreCase(taskSourceNumber, TaskTypeEnum.ASSIGNTASK.getValue()) ||
                            task.get("meetTaskId") != null) {
                        taskList.add(task.get("taskId"));
                    }
                }
            }

        }

        // The same rule again for special-plan tasks, including those with no plan type.
        if(specialPlanTasks.size() > 0) {
            Boolean specialPlan = allPublishedMap.get("specialPlan");
            if(specialPlan != null && specialPlan) {
                List<Object> taskIds = specialPlanTasks.stream().map(task -> task.get("taskId"))
                        .collect(Collectors.toList());
                taskList.addAll(taskIds);
            } else {
                for (Map<String, Object> task : specialPlanTasks) {
                    Object taskSource = task.get("taskSourceId");
                    Long taskSourceId = taskSource == null ? 0l : Long.parseLong(taskSource.toString());
                    String taskSourceNumber = taskSourceMap.get(taskSourceId) == null ? "" :
                            taskSourceMap.get(taskSourceId);
                    if (publishedPlanIds.contains(task.get("planId")) ||
                            StringUtils.equalsIgnoreCase(taskSourceNumber, TaskTypeEnum.ASSIGNTASK.getValue()) ||
                            task.get("meetTaskId") != null) {
                        taskList.add(task.get("taskId"));
                    }
                }
            }
        }
    }

    /**
     * Builds the rule for which tasks a non-privileged user sees. It starts with tasks where the
     * user is the responsible person, a cooperating person or a sharer. It then ORs in tasks whose
     * responsible or cooperating department is among the user's departments and all their
     * subordinates, and tasks whose responsible department is in the orgs from the proper-mission
     * lookup. Returns null for super users (isSuper in the page cache) and admin users, leaving
     * them unrestricted.
     */
    private QFilter filterPerson() {
        long userId = RequestContext.get().getCurrUserId();
        String isSuper = getPageCache().get("isSuper");
        if(StringUtils.equals("true", isSuper)) {
            return null;
        }
        boolean adminUser = PermissionServiceHelper.isAdminUser(userId);
        if(adminUser) {
            return null;
        }

        QFilter personFilter = new QFilter("responsibleperson", "=", userId)
                .or("multicooperationperson.fbasedataid.id", "=" ,userId)
                .or("sharer", "=", userId);

        // 获取登录人的负责部门以及下级部门
        List<Long> chargeOrgList = UserServiceHelper.getUserDepartment(userId, true);
        // The department clause is added only when the org expansion returns something, so a user
        // with no departments is limited to the person clauses.
        List<Long> chargeOrgIdList = OrgServiceHelper.getAllSubordinateOrgs(chargeOrgList,true);
        if(chargeOrgIdList.size() > 0) {
            QFilter deptFilter = new QFilter("responsibledept", "in", chargeOrgIdList)
                    .or("multicooperationdept.fbasedataid.id", "in", chargeOrgIdList);
            // Each clause is OR-ed in, so it widens rather than narrows what the user sees.
            personFilter.or(deptFilter);
        }

        // 获取登录人具有特殊称谓的负责部门数据
        Set<Long> properMissionOrgList = ProjectPermissionHelper.getOrgListByProperMission(String.valueOf(userId));
        if(properMissionOrgList.size() > 0){
            QFilter properMissionOrgFilter = new QFilter("responsibledept", "in", properMissionOrgList);
            personFilter.or(properMissionOrgFilter);
        }
        return personFilter;
    }


    /**
     * Runs firstSetFilters first, which replaces the filters with the task id list. It then drops
     * the main-org filter and appends the transaction type condition, so the chosen types narrow
     * the computed ids.
     */
    public void setFilter(SetFilterEvent e) {

        firstSetFilters(e);
        //不需要根据主组织过滤
        e.setMainOrgQFilter(null);

        //增加业务类型过滤
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        // The transaction type column is built with entity-field off. Its selection is therefore
        // read from the control filter map and translated here into a filter on the multi-select
        // transactiontype field.
        ControlFilter transactiontype = filterContainer.getContext().getControlFiltersMap().get("transactiontype");
        if (transactiontype != null) {
            // Blank entries are skipped and the remaining string ids are parsed to Long; when
            // nothing is chosen, no filter is added.
            List<Long> typeIds = transactiontype.getValue().stream().filter(StringUtils::isNotBlank)
                    .map(v -> Long.valueOf((String)v))
                    .collect(Collectors.toList());
            if (!typeIds.isEmpty()) {
                QFilter filter = new QFilter("transactiontype.fbasedataid.id","in",typeIds);
                e.getQFilters().add(filter);
            }
        }
    }

    /**
     * Fills the common filter columns before the list loads. For a super user, it records isSuper
     * in the page cache and takes every org from getAllOrg with "15". Any other user gets the orgs
     * where they have view permission on this form. It then sets the project and major options,
     * applies a default project once, and appends the transaction type column.
     */
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> list = args.getCommonFilterColumns();
        List<Long> orgList;
        boolean superUser = PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId());
        if (superUser) {
            orgList = OrgUnitServiceHelper.getAllOrg("15");
            this.getPageCache().put("isSuper", "true");
        } else {
            orgList = PermServiceHelper.getAllPermOrgsByOperate("15",
                    RequestContext.get().getUserId(), this.getAppId(), ((ListView) this.getView()).getBillFormId(),
                    "view");
        }
        // Depends on column order: position 0 must be the project column and position 5 the major
        // column, both common filter columns, or the casts fail.
        CommonFilterColumn projectColumn = (CommonFilterColumn) list.get(0);
        // A null result, which super and admin users get, keeps the project column's configured
        // options.
        List<ComboItem> proComboItems = buildProComboItems(orgList, RequestContext.get().getUserId());
        if(proComboItems != null) {
            projectColumn.setComboItems(proComboItems);
        }

        CommonFilterColumn majorColumn = (CommonFilterColumn) list.get(5);
        List<ComboItem> majorItems =  buildMajorTypeCombo();
        majorColumn.setComboItems(majorItems);

        // beFirst makes the default project apply only on the first init of this page; after that,
        // the user's own choice is kept.
        String beFirst = getPageCache().get("beFirst");
        if(beFirst == null || beFirst.equals("true")) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

            FilterContainer filterContainer = this.getControl("filtercontainerap");
            // The second item of the filter container is taken as the common-filter grid. The
            // first column named project.name or project.fullname receives the default.
            FilterGridView filterGridView = (FilterGridView) filterContainer.getItems().get(1);
            int proIndex = -1;
            List<Control> items = filterGridView.getItems();
            for(int i=0;i<items.size();i++){
                CommonFilterColumn filterColumn = (CommonFilterColumn)items.get(i);
                if(filterColumn.getFieldName().equals("project.name") || filterColumn.getFieldName().equals("project.fullname")) {
                    proIndex = i;
                    break;
                }
            }
            // A project passed in the custom parameters becomes the default only when such a
            // column was found.
            if (null!=customParams.get("project") && proIndex>=0){
                //设置项目过滤项默认值
                ((CommonFilterColumn)filterGridView.getItems().get(proIndex)).
                        setDefaultValue(customParams.get("project").toString());
            }
            getPageCache().put("beFirst", "false");
        }

        // 创建业务类型过滤项
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        buildTransactionTypeFilterColumn(commonFilterColumns);
    }

    /**
     * Adds a non-entity, multi-select column listing every enabled transaction type. Each item
     * uses the id as both its id and its value, so setFilter can parse it back to a Long.
     */
    protected void buildTransactionTypeFilterColumn(List<FilterColumn> commonFilterColumns) {
        CommonFilterColumn busiType = new CommonFilterColumn();
        busiType.setCaption(new LocaleString(ResManager.loadKDString("业务类型", "PmTaskReportListPlugin_1",
                "pmgt-pmpt-formplugin", new Object[0])));
        busiType.setFieldName("transactiontype");
        busiType.setMustInput(false);
        busiType.setEntityField(false);
        busiType.setMulti(true);

        List<ComboItem> busiTypeComItems = new ArrayList<>(10);
        QFilter enableFilter = new QFilter("enable", "=", EnableEnum.ENABLE.getValue());
        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "pmpt_transactiontype", "id,name", new QFilter[]{enableFilter}, null);
        for (Row row : ds) {
            ComboItem item = new ComboItem();
            item.setId(String.valueOf(row.getLong("id")));
            item.setValue(String.valueOf(row.getLong("id")));
            item.setCaption(new LocaleString(row.getString("name")));
            busiTypeComItems.add(item);
        }
        ds.close();
        busiType.setComboItems(busiTypeComItems);
        commonFilterColumns.add(busiType);
    }

    /**
     * Marks a task finished across all its versions. The root is the task's sourcetask, or the
     * task itself when it has none. Every task whose sourcetask is the root is loaded together
     * with the root, followed by every task whose relationtask points at one of those. Unaudited
     * versions and all relation tasks take the given task's end time, percent 100, completion
     * status and description. The project stage percent and WBS schedule are then updated.
     */
    protected void updateRelateTaskData(DynamicObject task) {
        //判断是否是获取的进度汇报或任务调整后的版本
        DynamicObject sourceTask = task.getDynamicObject("sourcetask");
        Object sourceTaskId;
        if (sourceTask == null) {
            sourceTaskId = task.getPkValue();
        } else {
            sourceTaskId = sourceTask.getPkValue();
        }

        QFilter taskFilter = (new QFilter("sourcetask", "=", sourceTaskId)).or(new QFilter("id"
                , "=", sourceTaskId));
        // One property list serves both loads, so versions and relation tasks carry the same
        // fields into their saves.
        String properties = "number, name, status, creator, modifier, enable, createtime, modifytime, masterid, " +
                "longnumber, level, fullname, isleaf, parent, controllevel, majortype, tasktype, achievementnode, " +
                "pretask, logical, relativeduration, absoluteduration, planstarttime, planendtime, aimfinishtime, " +
                "comptimedeviation, responsibleperson, responsibledept, cooperationperson, cooperationdept, comment, " +
                "realendtime, resultdoc, prechangetask, version, realtimedeviation, belongplantype, sourcetask, " +
                "completionstatus, percent, sharer, project, relationtask, islatest, taskseq, planid, riskcolor, " +
                "responsiblepost, associatepost, templatetask, tasksource, expecttime, multicooperationperson, " +
                "multicooperationdept, completedescription, billstatus, contentrequirements, auditdate, billno, " +
                "auditor, assigner, transactiontype, meettask, meetassigncount, creatororg, mainorgofuser, projectstatus";
        DynamicObject[] allTaskOfPlan =
                BusinessDataServiceHelper.load("pmpt_task", properties, new QFilter[]{taskFilter});

        Set<Object> taskIdSet = Arrays.stream(allTaskOfPlan).map(DataEntityBase::getPkValue)
                .collect(Collectors.toSet());

        QFilter relationFilter = new QFilter("relationtask", "in", taskIdSet);
        DynamicObject[] relationTasks =
                BusinessDataServiceHelper.load("pmpt_task", properties, new QFilter[]{relationFilter});

        Date realEndTime = task.getDate("realendtime");

        // Audited versions are skipped, so only versions still in another state take the
        // completion values.
        for (DynamicObject taskOfSomeVer : allTaskOfPlan) {
            String status = taskOfSomeVer.getString("status");
            if (status.equalsIgnoreCase(StatusEnum.CHECKED.getValue())) {
                continue;
            }
            taskOfSomeVer.set("realendtime", realEndTime);
            taskOfSomeVer.set("percent", 100);
            taskOfSomeVer.set("completionstatus", task.get("completionstatus"));
            taskOfSomeVer.set("completedescription", task.get("completedescription"));

        }
        // Versions are saved before relation tasks, and relation tasks are updated whatever their
        // status.
        SaveServiceHelper.save(allTaskOfPlan);
        for (DynamicObject relationTask : relationTasks) {
            relationTask.set("realendtime", realEndTime);
            relationTask.set("percent", 100);
            relationTask.set("completionstatus", task.get("completionstatus"));
            relationTask.set("completedescription", task.get("completedescription"));
        }
        SaveServiceHelper.save(relationTasks);

        // Runs after both saves and copies the task's own percent into its project status.
        updateProjectStage(task);

        StageStatusHelper.updateWbsSchedule(task.getDynamicObject("project"), task.getDynamicObject("projectstatus"));
    }

    /**
     * Copies the task's percent into statuspercent of its project status; nothing happens when the
     * task has no project status.
     */
    protected void updateProjectStage (DynamicObject task) {
        DynamicObject projectStatus =  task.getDynamicObject("projectstatus");
        if(projectStatus != null) {
            projectStatus.set("statuspercent",task.getBigDecimal("percent"));
            SaveServiceHelper.update(projectStatus);
        }
    }

    /**
     * Replaces the default hyperlink action for two columns, and every handled path cancels the
     * event. For percent, it finds an audited progress report for the focused row. For
     * meetassigncount, it opens the task view on the meeting-resolution tab.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        ListView view = (ListView) getView();
        Object focusRowPkId = view.getFocusRowPkId();
        Map<String,Object> map = new HashMap<>();
        if(StringUtils.equalsIgnoreCase(fieldName, "percent")) {
            QFilter taskFilter = new QFilter("task", "=",focusRowPkId);
            QFilter reportStatusFilter = new QFilter("billstatus", "=",StatusEnum.CHECKED.getValue());
            QFilter[] filters = {taskFilter, reportStatusFilter};
            // First looks for audited reports of the focused task itself, newest modification
            // first, and uses the first one.
            DynamicObject[] taskReportObjs = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(this.getAppId(),
                            "taskreport"), ProgressReportConstant.AllProperty,filters,"modifytime desc");
            if(null == taskReportObjs || taskReportObjs.length == 0) {
                DynamicObject taskObj =
                        BusinessDataServiceHelper.loadSingle(focusRowPkId, "pmpt_task");
                // With no report of its own, a task at 0 percent or without a source task has
                // nothing to show, and the user gets the no-report message.
                int percent = taskObj.getInt("percent");
                if(percent == 0) {
                    getView().showMessage(ResManager.loadKDStringExt("任务暂无汇报记录。",
                            "PmTaskReportListPlugin_3","pmgt-pmpt-formplugin",new Object[0]));
                    args.setCancel(true);
                    return;
                }
                DynamicObject sourceTask = taskObj.getDynamicObject("sourcetask");
                if(sourceTask == null) {
                    getView().showMessage(ResManager.loadKDStringExt("任务暂无汇报记录。",
                            "PmTaskReportListPlugin_3","pmgt-pmpt-formplugin",new Object[0]));
                    args.setCancel(true);
                    return;
                }

                //多个版本取最新的版本
                QFilter sameSourceTaskFilter = new QFilter("sourcetask", "=", Long.parseLong(sourceTask.getPkValue().toString()));
                // The report may sit on another version. All audited tasks sharing the same source
                // task are collected, and the report with the latest audit date among them is
                // taken, limited to one row.
                QFilter taskStatus = new QFilter("status", "=",StatusEnum.CHECKED.getValue());
                DynamicObject[] sameSourceTasks= BusinessDataServiceHelper.load("pmpt_task",
                        "",
                        new QFilter[]{sameSourceTaskFilter, taskStatus});

                if(sameSourceTasks == null || sameSourceTasks.length == 0) {
                    getView().showMessage(ResManager.loadKDStringExt("任务暂无汇报记录。",
                            "PmTaskReportListPlugin_3","pmgt-pmpt-formplugin",new Object[0]));
                    args.setCancel(true);
                    return;
                }

                List<Long> taskIds = new ArrayList<>(sameSourceTasks.length);
                for (DynamicObject task : sameSourceTasks) {
                    taskIds.add(Long.parseLong(task.getPkValue().toString()));
                }
                taskFilter = new QFilter("task", "in",taskIds);
                taskReportObjs = BusinessDataServiceHelper.load(MetaDataUtil.
                                getEntityId(this.getAppId(), "taskreport"), ProgressReportConstant.AllProperty,
                        new QFilter[]{taskFilter, reportStatusFilter},"auditdate desc",1);

                if(null == taskReportObjs || taskReportObjs.length == 0) {
                    getView().showMessage(ResManager.loadKDStringExt("任务暂无汇报记录。",
                            "PmTaskReportListPlugin_3","pmgt-pmpt-formplugin",new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }

            map.put("formId", MetaDataUtil.getEntityId(this.getAppId(),
                    "taskreport"));
            // Both taskId and viewPercent carry the focused row's id into the opened report.
            map.put("pkId", taskReportObjs[0].getPkValue().toString());
            map.put("taskId", focusRowPkId);
            map.put("viewPercent", focusRowPkId);
            FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
            parameter.setAppId(this.getAppId());
            parameter.setStatus(OperationStatus.VIEW);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);
            args.setCancel(true);
        }
        //打开任务查看页的会议决议页签
        if(StringUtils.equalsIgnoreCase(fieldName, "meetassigncount")) {
            map.put("formId", MetaDataUtil.getEntityId(this.getAppId(),
                    "reporttaskview"));
            map.put("pkId", focusRowPkId.toString());
            FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
            parameter.setAppId(this.getAppId());
            parameter.setStatus(OperationStatus.VIEW);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // activedTab names the tab to select when the task view opens.
            parameter.setCustomParam("activedTab", "meetresolution");
            this.getView().showForm(parameter);
            args.setCancel(true);
        }
    }

    /**
     * After the base handling, the szgx operation shows a bos_user list. It is restricted to the
     * users with a department in the current user's org ranges; when those ranges are empty, no
     * restriction is added.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        //设置管辖组织
        if ("szgx".equals(operateKey)) {
            ListShowParameter parameter = ShowFormHelper.createShowListForm("bos_user",
                    false,3,true);

            List<QFilter> qFilters = parameter.getListFilterParameter().getQFilters();
            List<Long> userOrgRanges = UserOrgRangeHelper.getUserOrgRanges(RequestContext.get().getCurrUserId());
            if(userOrgRanges.size() > 0) {
                qFilters.add(new QFilter("entryentity.dpt.id", "in", userOrgRanges));
            }
            getView().showForm(parameter);
        }
    }

    /**
     * Prepares a batch mark-completed. It checks the permission and removes selected tasks that
     * are already done by hand or whose report is in workflow. It then stores the remaining tasks
     * in the page cache and asks for confirmation.
     */
    protected void batchMarkCompleted(BeforeDoOperationEventArgs args) {
        //批量标注完成权限
        String permid = "0A7JOY+TF+TT";
        String userId = RequestContext.get().getUserId();
        // The permission is checked against reporttaskview. A user without it on all orgs must
        // hold it on the current org, or the operation is cancelled.
        HasPermOrgResult permOrgResult = PermissionServiceHelper.getAllPermOrgs(
                Long.parseLong(userId), this.getAppId(), MetaDataUtil.getEntityId(this.getAppId(), "reporttaskview"), permid
        );
        if(!permOrgResult.hasAllOrgPerm()) {
            long orgId = RequestContext.get().getOrgId();
            List<Long> hasPermOrgs = permOrgResult.getHasPermOrgs();
            if (!hasPermOrgs.contains(orgId)) {
                getView().showMessage(ResManager.loadKDStringExt("您没有“批量标注完成”的权限。",
                        "PmTaskReportListPlugin_4", "pmgt-pmpt-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
        //获取选中的行
        ListView listView = (ListView) getView();
        ListSelectedRowCollection listSelectedRows = listView.getSelectedRows();
        List<Object> taskIdList = new ArrayList<>();
        for(ListSelectedRow row : listSelectedRows) {
            Object taskId = row.getPrimaryKeyValue();
            taskIdList.add(taskId);
        }


        //已手工完成的任务过滤
        QFilter manualComFilter = new QFilter("autocomplete", "=", Boolean.FALSE);
        QFilter latestFilter = new QFilter("latest", "=", Boolean.TRUE);
        QFilter percentFilter = new QFilter("percent", "=", 100);
        QFilter taskIdFilter = new QFilter("task", "in", taskIdList);
        QFilter checkedFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        // A selected task counts as done by hand when its latest audited report is at 100 percent
        // and was not auto-completed.
        DynamicObject[] manualComReports = BusinessDataServiceHelper.load(
                MetaDataUtil.getEntityId(this.getAppId(), "taskreport"),
                "id,task,percent,autocomplete",
                new QFilter[]{manualComFilter, latestFilter, percentFilter, taskIdFilter, checkedFilter}
        );

        //工作流中的任务过滤
        QFilter noCheckedFilter = new QFilter("billstatus", "!=", StatusEnum.CHECKED.getValue());
        // Latest reports not yet audited are passed to the workflow service; a report that appears
        // as a key in the returned map is treated as in process.
        DynamicObject[] noCheckedReports = BusinessDataServiceHelper.load(
                MetaDataUtil.getEntityId(this.getAppId(), "taskreport"),
                "id,task,percent,autocomplete",
                new QFilter[]{latestFilter, taskIdFilter, noCheckedFilter});
        List<String> noCheckedReportIdList = Arrays.stream(noCheckedReports).map(o -> o.getPkValue().toString())
                .collect(Collectors.toList());
        String[] noCheckedReportIds = new String[noCheckedReportIdList.size()];
        noCheckedReportIdList.toArray(noCheckedReportIds);
        Map<String, List<BizProcessStatus>> bizProcessStatus = ServiceFactory.getService(IWorkflowService.class).
                getBizProcessStatus(noCheckedReportIds);

        // The sum counts reports, not distinct tasks. Example: three selected tasks with one
        // manual-complete report and two in-process reports give 1 + 2 >= 3, so nothing is left
        // and the operation stops with a tip.
        if((manualComReports.length + bizProcessStatus.size()) >= taskIdList.size()) {
            getView().showTipNotification(ResManager.loadKDString(
                    "选中的任务均已完成或其进度汇报处于流程中，不允许再次批量标注完成。",
                    "PmTaskReportListPlugin_5", "pmgt-pmpt-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }

        List<Object> manualComTaskIds = Arrays.stream(manualComReports).map(o -> o.getDynamicObject("task").getPkValue())
                .collect(Collectors.toList());
        List<Object> inProcessTaskIds = new ArrayList<>();
        for (DynamicObject noCheckedReport : noCheckedReports) {
            if(bizProcessStatus.containsKey(noCheckedReport.getPkValue().toString())) {
                inProcessTaskIds.add(noCheckedReport.getDynamicObject("task").getPkValue());
            }
        }

        // removeAll drops every occurrence of each done or in-process id, leaving only the tasks
        // still to mark.
        taskIdList.removeAll(manualComTaskIds);
        taskIdList.removeAll(inProcessTaskIds);

        StringBuilder detailMessage = new StringBuilder();
        // The detail text lists the names of the remaining rows in selection order, one per line.
        for(ListSelectedRow row : listSelectedRows) {
            Object taskId = row.getPrimaryKeyValue();
            if (taskIdList.contains(taskId)) {
                detailMessage.append(row.getName()).append("\r\n");
            }
        }

        String batchMarkTaskIds = SerializationUtils.toJsonString(taskIdList);
        // The remaining ids are kept in the page cache under batchMarkTaskIds, alongside the
        // confirm prompt raised with callback id PLBZWC.
        getPageCache().put("batchMarkTaskIds", batchMarkTaskIds);

        //弹出批量标注完成确认框
        String shortMessage = String.format(ResManager.loadKDString("除掉已完成和其进度汇报处于流程中的任务，剩余共%s张单据，确定要将选中单据批量标注完成吗？", "PmTaskReportListPlugin_6",
                "pmgt-pmpt-formplugin", new Object[0]), taskIdList.size());
        getView().showConfirm(shortMessage, detailMessage.toString(),
                MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(PLBZWC, this));
    }


}
