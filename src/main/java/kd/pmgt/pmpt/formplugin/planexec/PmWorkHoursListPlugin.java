/*
 * Builds the weekly work hours grid: one row per latest plan task that passes the list filters,
 * with the recorded hours of the chosen week filled into its cells. The chosen week is kept in the
 * page cache under week. beforeBindData sets it to this week on first display and then calls
 * refreshDataGrid. refreshDataGrid runs getQueryFilter, whose week range step writes the week's
 * first and last day into the page cache. It then queries and converts the tasks, loads all their
 * work hours in one batch and fills the entry grid.
 */
package kd.pmgt.pmpt.formplugin.planexec;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.pccs.placs.business.model.WorkhoursListConstant;
import kd.pccs.placs.common.enums.StatusEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.WorkHoursListPlugin;
import kd.pccs.placs.formplugin.model.PlanTaskModel;
import kd.pmgt.pmbs.common.utils.DateUtil;

import pmgt.pmpt.business.PmWorkHoursHelper;

public class PmWorkHoursListPlugin extends WorkHoursListPlugin {
    private static final Log logger = LogFactory.getLog(PmWorkHoursListPlugin.class);
    private static final String BUTTONLASTWEEK = "buttonlastweek";
    private static final String BUTTONTHISWEEK = "buttonthisweek";
    private static final String BUTTONNEXTWEEK = "buttonnextweek";

    public PmWorkHoursListPlugin() {
    }

    /**
     * Highlights the selected week's button with the theme colour and white text and greys out the
     * other two. Every call restyles all three buttons.
     */
    protected void updateWeekButtonStyle(WorkhoursListConstant.WeekParam selectedBtnValue) {
        Map<String, Object> propertiesMapSelected = new HashMap<>(16);
        propertiesMapSelected.put("bc", "themeColor");
        propertiesMapSelected.put("fc", "#ffffff");

        Map<String, Object> propertiesMapUnSelected = new HashMap<>(16);
        propertiesMapUnSelected.put("bc", "#e5e5e5");
        propertiesMapUnSelected.put("fc", "#000000");

        switch(selectedBtnValue) {
            case LASTWEEK:
                this.getView().updateControlMetadata(BUTTONLASTWEEK, propertiesMapSelected);
                this.getView().updateControlMetadata(BUTTONTHISWEEK, propertiesMapUnSelected);
                this.getView().updateControlMetadata(BUTTONNEXTWEEK, propertiesMapUnSelected);
                break;
            case THISWEEK:
                this.getView().updateControlMetadata(BUTTONTHISWEEK, propertiesMapSelected);
                this.getView().updateControlMetadata(BUTTONLASTWEEK, propertiesMapUnSelected);
                this.getView().updateControlMetadata(BUTTONNEXTWEEK, propertiesMapUnSelected);
                break;
            case NEXTWEEK:
                this.getView().updateControlMetadata(BUTTONNEXTWEEK, propertiesMapSelected);
                this.getView().updateControlMetadata(BUTTONTHISWEEK, propertiesMapUnSelected);
                this.getView().updateControlMetadata(BUTTONLASTWEEK, propertiesMapUnSelected);
            default:
        }

    }

    @Override
    public void beforeBindData(EventObject e) {
        // An empty week entry marks the first display. So the week value, week-day cache, button
        // styles and query buttons are set up only once, and later calls just refresh.
        String oldWeek = this.getPageCache().get("week");
        if (StringUtils.isEmpty(oldWeek)) {
            this.setPageCache("week", WorkhoursListConstant.WeekParam.THISWEEK.getValue());
            this.setWeekDaysCache();
            this.updateWeekButtonStyle(WorkhoursListConstant.WeekParam.THISWEEK);
            this.initQueryBtnSelected();
        }

        //默认查询本周
        this.refreshDataGrid(getAppId());


    }




    /**
     * Call order matters here. getQueryFilter must run before WEEKFIRSTDAY is read, because its
     * week range step writes that cache entry for the current week choice.
     */
    @Override
    protected void  refreshDataGrid(String appId){
        long startTime = System.currentTimeMillis();
        logger.info(String.format("开始处理过滤条件: %s", startTime));

        this.updatePlanEndRangeFilter();
        this.setHeaderTitle();
        Map<String, Object> filterMap = new LinkedHashMap<>();

        List<QFilter> filters = this.getQueryFilter(filterMap);
        //补充查询字段
        String selectProperty  = String.join(",", "id,planendtime,planstarttime,completionstatus,project,belongplantype,belongplantype.plantype");
        // No order by is passed, so the tasks keep the order the query returns.
        DataSet taskData = QueryServiceHelper.queryDataSet(this.getClass().getName(), MetaDataUtil.getEntityId(getAppId(), "task"), selectProperty, filters.toArray(new QFilter[filters.size()]), null);
        List<PlanTaskModel> tasks = this.getSortedTask(taskData);
        taskData.close();
        //在项目主界面进入，过滤出专属项目的任务
        Object projectPk = this.getView().getFormShowParameter().getCustomParams().get("project");
        Object sourceOpen = this.getView().getFormShowParameter().getCustomParam("source");
        // When opened from the master plan with a project, only that project's tasks stay. Tasks
        // without a project carry 0 from getSortedTask, so they drop out unless the project value
        // is 0.
        if(("masterplan".equals(sourceOpen)) && (projectPk != null)){
            tasks = tasks.stream().filter(task -> (projectPk.toString()).equals(task.getProject())).collect(Collectors.toList());
        }


        Date workHoursStartTime = DateUtil.parseShortDate(this.getPageCache().get("WEEKFIRSTDAY"));
        this.getModel().setValue("workhoursstarttime", workHoursStartTime);
        // Existing rows are cleared so the grid holds only the newly loaded tasks.
        this.getModel().deleteEntryData("entryentity");

        Set<Long> taskIds = new HashSet<>();
        if(tasks.size() >0){
            // Null ids are dropped, so the batch query receives an empty set when no task has an
            // id.
            taskIds = tasks.stream().map(PlanTaskModel::getId).filter(Objects::nonNull).collect(Collectors.toSet());
        }

        //从pagecache取上一周等参数
        String week = this.getPageCache().get("week");
        String thisWeekDays = this.getPageCache().get("THIS_WEEK_DAYS");
        String lastWeekDays = this.getPageCache().get("LAST_WEEK_DAYS");
        String nextWeekDays = this.getPageCache().get("NEXT_WEEK_DAYS");

        //批量将任务工时记录查询出来
        Map<Long , List<DynamicObject>> taskWorkHoursMap = PmWorkHoursHelper.batchQueryWorkHours(taskIds, week,thisWeekDays,lastWeekDays,nextWeekDays);

        // Rows are created and filled between beginInit and endInit, and the grid is redrawn once
        // afterwards with updateView.
        this.getModel().beginInit();
        long endTime = System.currentTimeMillis();
        logger.info(String.format("处理过滤条件结束: %s", endTime));
        //遍历数据往表格各行列点值
        for(PlanTaskModel task : tasks){

            int row = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("task", task.getId(), row);
            this.getModel().setValue("majortype", task.getPlanTypeView(), row);
            this.getModel().setValue("completionstatus", task.getCompleteStatus(), row);
            //填充当前行单元格值
            List<DynamicObject> taskHours = taskWorkHoursMap.get(task.getId());
            // Tasks without work hours still get a row, holding only the task, type and status.
            if (taskHours != null && taskHours.size() >0) {
                this.fillCellValueAndStyle(row, taskHours.toArray(new DynamicObject[0]));
            }
        }
        this.getModel().endInit();
        this.getView().updateView("entryentity");
        long nowtime = System.currentTimeMillis();
        logger.info(String.format("渲染数据到页面展示: %s", nowtime));
    }


    /**
     * Converts each DataSet row into a PlanTaskModel and keeps the query order; nothing is sorted
     * here. A null DataSet gives an empty list.
     */
    protected List<PlanTaskModel> getSortedTask(DataSet taskData) {
        List<PlanTaskModel> tasks = new ArrayList<>(10);
        if (taskData !=null){
            while(taskData.hasNext()) {
                Row task = taskData.next();
                PlanTaskModel taskModel = new PlanTaskModel();
                taskModel.setId(task.getLong("id"));
                taskModel.setPlanEndDate(task.getDate("planendtime"));
                taskModel.setPlanStartDate(task.getDate("planstarttime"));
                taskModel.setCompleteStatus(task.getString("completionstatus"));
                // A null or 0 project becomes the string 0; any other id becomes its text, so
                // project 1001 becomes 1001.
                taskModel.setProject(task.getLong("project") !=null && task.getLong("project") !=0?String.valueOf(task.getLong("project")):"0");
                taskModel.setPlanType(task.getString("belongplantype.plantype"));
                tasks.add(taskModel);
            }
        }
        return tasks;

    }

    /**
     * Combines the status, plan finish date, source type and user filters with fixed conditions:
     * latest version only, relationtask 0 and status C. The week range step adds no filter; it
     * only fills the week-day cache.
     */
    @Override
    protected List<QFilter> getQueryFilter(Map<String, Object> filterMap) {
        List<QFilter> filterList = new ArrayList<>(10);
        this.setStatusFilter(filterList, filterMap);
        this.setPlanFinishDateFilter(filterList, filterMap);
        this.setFromTypeFilter(filterList, filterMap);
        this.setTaskPlanBeginAndPlanEndFilter(filterList);
        this.setUserIdFilter(filterList);
        filterList.add(new QFilter("islatest", "=", "1"));
        filterList.add(new QFilter("relationtask", "=",0));
        filterList.add(new QFilter("status", "=", StatusEnum.CHECKED.getValue()));
        return filterList;
    }


    /**
     * Adds no filter despite its signature. It picks the Monday and Sunday of last, this or next
     * week relative to today, based on the cached week value. It then shifts both dates by the
     * days calAddDayNum returns and caches them as WEEKFIRSTDAY and WEEKLASTDAY short date
     * strings.
     */
    @Override
    protected void setTaskPlanBeginAndPlanEndFilter(List<QFilter> filterList) {
        Date now = DateUtil.getCurrentDate();
        Date monday = null;
        Date sunday = null;
        String week = this.getPageCache().get("week");
        if (WorkhoursListConstant.WeekParam.THISWEEK.getValue().equals(week)) {
            monday = DateUtil.getThisWeekMonday(now);
            sunday = DateUtil.getThisWeekSunDay(now);
        } else if (WorkhoursListConstant.WeekParam.LASTWEEK.getValue().equals(week)) {
            monday = DateUtil.getLastWeekMonday(now);
            sunday = DateUtil.getLastWeekSunday(now);
        } else if (WorkhoursListConstant.WeekParam.NEXTWEEK.getValue().equals(week)) {
            monday = DateUtil.getNextWeekMonday(now);
            sunday = DateUtil.getNextWeekSunday(now);
        }

        int addDayNum = this.calAddDayNum(now);
        this.getPageCache().put("WEEKFIRSTDAY", DateUtil.formatShortDate(DateUtils.addDays(monday, addDayNum)));
        this.getPageCache().put("WEEKLASTDAY", DateUtil.formatShortDate(DateUtils.addDays(sunday, addDayNum)));
    }

    /**
     * Super users are not restricted. Everyone else sees only tasks where they are the responsible
     * person or one of the cooperating persons.
     */
    @Override
    protected void setUserIdFilter(List<QFilter> filterList) {
        long currUserId = RequestContext.get().getCurrUserId();
        boolean superUser = PermissionServiceHelper.isSuperUser(currUserId);
        if (superUser) {
            return;
        }

        filterList.add(new QFilter("responsibleperson", "=", currUserId).or(new QFilter("multicooperationperson.fbasedataid.id", "=", currUserId)));
    }
}
