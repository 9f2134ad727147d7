// Stand-in for the planning base module's work calendar form plug-in: only the members this project calls.
package kd.pccs.placs.formplugin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.WorkCalendar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.pccs.placs.business.utils.task.TaskUtil;
import kd.pccs.placs.formplugin.base.PlacsPluginHelper;
import kd.pmgt.pmbs.business.helper.project.ProjectF7FilterHelper;
import kd.pmgt.pmbs.common.utils.DateUtil;
import pmgt.pmpt.business.PmptTaskUtil;

/**
 * Base of the work calendar form: a lazily loaded tree "orgtree" of orgs and their projects
 * (ProjWorkCalendarLoadService; project node ids end in "proj"), the search box "treesearchap", the
 * year calendar "workcalendarap" and the buttons "preyear" / "nextyear". The model holds dataorg (org
 * of the focused node), year, and the valid period startvaliddate / endvaliddate of the calendar
 * shown. Clicking a node shows its calendar of the year; marking dates writes them into the node's
 * calendar. Answering the change-calendar tip ("closesetcalendartip", return data
 * <priority>["d1","d2"]<dateType>) marks the dates and reschedules the node's tasks.
 */
public class ProjWorkCalenderEditPlugin extends AbstractFormPlugin
        implements TreeNodeQueryListener, TreeNodeClickListener, SearchEnterListener, ClickListener {
    /** Permission item needed to change a calendar. */
    public static final String MODIFY_PERM = "modify";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView tree = getControl("orgtree");
        tree.addTreeNodeQueryListener(this);
        tree.addTreeNodeClickListener(this);
        Search search = getControl("treesearchap");
        search.addEnterListener(this);
        for (String key : new String[]{"workcalendarap", "preyear", "nextyear"}) {
            Control control = getControl(key);
            control.addClickListener(this);
        }
    }

    /** The tree starts with the user's current org, focused, and its calendar of this year. */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        TreeView tree = getControl("orgtree");
        tree.deleteAllNodes();
        long orgId = RequestContext.get().getOrgId();
        TreeNode root = changeMapToTreeNode(ProjWorkCalendarLoadService.orgNode(orgId));
        tree.addNode(root);
        tree.focusNode(root);
        getModel().setValue("dataorg", orgId);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        setCurYear(year);
        if (!loadWorkCalendar(year)) {
            loadEmptyWorkCalendar(year);
        }
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent nodeEvent) {
    }

    /** A clicked node gets the focus; the form shows its org and its calendar of the shown year. */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        TreeView tree = getControl("orgtree");
        String nodeId = String.valueOf(e.getNodeId());
        tree.focusNode(nodeId);
        if (nodeId.contains(ProjWorkCalendarLoadService.PROJ)) {
            DynamicObject project = BusinessDataServiceHelper.loadSingle(nodeId.split(ProjWorkCalendarLoadService.PROJ)[0], "bd_project");
            getModel().setValue("dataorg", project == null ? null : PlacsPluginHelper.pk(project.get("pmascreateorg")));
        } else {
            getModel().setValue("dataorg", PlacsPluginHelper.pk(nodeId));
        }
        int year = currentYear();
        if (!loadWorkCalendar(year)) {
            loadEmptyWorkCalendar(year);
        }
    }

    @Override
    public void search(SearchEnterEvent evt) {
    }

    /** Shows the year before; true: the click is handled. */
    protected boolean preYearClick(int year) {
        showYear(year - 1);
        return true;
    }

    /** Shows the year after; true: the click is handled. */
    protected boolean nextYearClick(String focusNodeId, Object parentId, long nodeId, String orgId, int year) {
        showYear(year + 1);
        return true;
    }

    private void showYear(int year) {
        setCurYear(year);
        if (!loadWorkCalendar(year)) {
            loadEmptyWorkCalendar(year);
        }
    }

    /**
     * Whether the user may change the node's calendar: permission item MODIFY_PERM on this form in
     * the org (for a project: its creating org), or, for a project, a project the user may see. A
     * refusal shows a tip.
     */
    protected boolean isHasPermOfCalendarOper(String focusNodeId, Object parentId, long nodeId) {
        long userId = RequestContext.get().getCurrUserId();
        long org = nodeId;
        boolean project = focusNodeId.contains(ProjWorkCalendarLoadService.PROJ);
        if (project) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle(nodeId, "bd_project");
            org = row == null ? 0L : PlacsPluginHelper.pk(row.get("pmascreateorg"));
        }
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(userId, getAppId(),
                getView().getEntityId(), MODIFY_PERM);
        boolean allowed = perm.hasAllOrgPerm() || perm.getHasPermOrgs().contains(org);
        if (!allowed && project) {
            List<Long> orgs = new ArrayList<>();
            orgs.add(org);
            allowed = ProjectF7FilterHelper.loadHasPermProjectList(getView(), orgs).contains(nodeId);
        }
        if (!allowed) {
            getView().showTipNotification(ResManager.loadKDString("您没有设置该组织或项目工作日历的权限。",
                    "ProjWorkCalenderEditPlugin_1", "pccs-placs-formplugin", new Object[0]));
        }
        return allowed;
    }

    /** Id of the focused tree node ("<id>proj" for a project), "" when none. */
    protected String getFocusOrgId() {
        TreeView tree = getControl("orgtree");
        String id = tree.getTreeState().getFocusNodeId();
        return id == null ? "" : id;
    }

    /** The tree node of the id, null when it is not loaded. */
    protected TreeNode getCurTreeNode(String nodeId) {
        TreeView tree = getControl("orgtree");
        return tree.getNode(nodeId);
    }

    /** Writes the dates with the date type into the node's calendar (and saves it). */
    protected void recordMarkWorkCalendar(String nodeId, List<String> dateList, String dateType) {
        ProjWorkCalendarLoadService.markDates(nodeId, dateList, dateType);
    }

    /** Whether a calendar applies to the focused node: its own, its org's or the default calendar. */
    protected boolean isExistCalendar() {
        String focus = getFocusOrgId();
        if (focus.isEmpty()) {
            return false;
        }
        String id = focus.split(ProjWorkCalendarLoadService.PROJ)[0];
        return focus.contains(ProjWorkCalendarLoadService.PROJ) ? !TaskUtil.projectCalendars(id, null).isEmpty()
                : !TaskUtil.orgCalendars(id).isEmpty();
    }

    protected void setCurYear(int year) {
        getModel().setValue("year", year);
    }

    /**
     * Shows the year of the focused node's calendar (its own, else the one that applies): the valid
     * period goes to the model and each listed day of the year is marked with its type. False when no
     * calendar applies.
     */
    protected boolean loadWorkCalendar(int year) {
        String focus = getFocusOrgId();
        DynamicObject cal = ProjWorkCalendarLoadService.findCalendar(focus);
        if (cal == null && !focus.isEmpty()) {
            String id = focus.split(ProjWorkCalendarLoadService.PROJ)[0];
            List<DynamicObject> cals = focus.contains(ProjWorkCalendarLoadService.PROJ)
                    ? TaskUtil.projectCalendars(id, null) : TaskUtil.orgCalendars(id);
            cal = cals.isEmpty() ? null : cals.get(0);
        }
        if (cal == null) {
            return false;
        }
        WorkCalendar calendar = getControl("workcalendarap");
        calendar.getMarkedDates().clear();
        getModel().setValue("startvaliddate", cal.getDate("startvaliddate"));
        getModel().setValue("endvaliddate", cal.getDate("endvaliddate"));
        String prefix = year + "-";
        for (DynamicObject row : cal.getDynamicObjectCollection("dateentry")) {
            Date day = row.getDate("workdate");
            String text = day == null ? null : DateUtil.formatShortDate(day);
            if (text != null && text.startsWith(prefix)) {
                List<String> one = new ArrayList<>(1);
                one.add(text);
                calendar.setDateTypeCallBack(one, row.getString("datetype"));
            }
        }
        return true;
    }

    /** Shows the year without a calendar: no marks and no valid period. */
    protected void loadEmptyWorkCalendar(int year) {
        WorkCalendar calendar = getControl("workcalendarap");
        calendar.getMarkedDates().clear();
        getModel().setValue("startvaliddate", null);
        getModel().setValue("endvaliddate", null);
    }

    /** Name of a project row for its tree node. */
    protected String getProjectName(DynamicObject project) {
        return project.getString("name");
    }

    /**
     * The change-calendar tip's answer marks the dates on the focused node and reschedules its tasks
     * (PmptTaskUtil); then the current year is shown again, or the form closes when no calendar applies
     * any more.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if ("closesetcalendartip".equals(e.getActionId()) && e.getReturnData() != null) {
            String data = e.getReturnData().toString();
            String[] parts = data.split("\\[\"");
            if (parts.length > 1 && parts[1].contains("\"]")) {
                String priority = parts[0];
                String dates = parts[1].substring(0, parts[1].indexOf("\"]"));
                String dateType = parts[1].substring(parts[1].indexOf("\"]") + 2);
                WorkCalendar calendar = getControl("workcalendarap");
                List<String> dateList = new ArrayList<>();
                for (String d : dates.split("\",\"")) {
                    dateList.add(d);
                }
                calendar.setDateList(dateList);
                calendar.setDateType(dateType);
                String focus = getFocusOrgId();
                if (markSelection(calendar, focus)) {
                    String id = focus.split(ProjWorkCalendarLoadService.PROJ)[0];
                    int p = "1".equals(priority.trim()) ? 1 : 2;
                    if (focus.contains(ProjWorkCalendarLoadService.PROJ)) {
                        PmptTaskUtil.updateTimeWhenCalChange(id, p, getAppId());
                    } else {
                        PmptTaskUtil.updateTimeWhenOrgCalChange(id, p, getAppId());
                    }
                }
            }
        }
        if (isExistCalendar()) {
            int year = Calendar.getInstance().get(Calendar.YEAR);
            setCurYear(year);
            if (!loadWorkCalendar(year)) {
                loadEmptyWorkCalendar(year);
            }
        } else {
            getView().close();
        }
    }

    /**
     * Marks the calendar's selection on the node when it lies in the valid period (first and last
     * date checked; a missing period or a date outside it shows a tip). Returns whether it marked.
     */
    protected boolean markSelection(WorkCalendar calendar, String nodeId) {
        List<String> dates = calendar.getDateList();
        if (dates == null || dates.isEmpty()) {
            return false;
        }
        Date start = (Date) getModel().getValue("startvaliddate");
        Date end = (Date) getModel().getValue("endvaliddate");
        if (start == null || end == null) {
            getView().showTipNotification(ResManager.loadKDString("无法获取当前组织工作日历的有效期间，请重新保存工作日历。",
                    "ProjWorkCalenderEditPlugin_25", "pccs-placs-formplugin", new Object[0]));
            return false;
        }
        Date first = DateUtil.parseShortDate(dates.get(0));
        Date last = DateUtil.parseShortDate(dates.get(dates.size() - 1));
        if (first == null || last == null || DateUtil.compareByDay(first, start) < 0 || DateUtil.compareByDay(last, end) > 0) {
            getView().showTipNotification(ResManager.loadKDString("不能标注当前组织设置的有效期间之外的日历。",
                    "ProjWorkCalenderEditPlugin_21", "pccs-placs-formplugin", new Object[0]));
            return false;
        }
        recordMarkWorkCalendar(nodeId, dates, calendar.getDateType());
        calendar.setDateTypeCallBack(dates, calendar.getDateType());
        return true;
    }

    protected TreeNode changeMapToTreeNode(Map<String, String> map) {
        return null;
    }

    private int currentYear() {
        Object year = getModel().getValue("year");
        return year == null ? Calendar.getInstance().get(Calendar.YEAR) : Integer.parseInt(String.valueOf(year));
    }

    /** The application of the form (see PlacsPluginHelper.appId). */
    public String getAppId() {
        return PlacsPluginHelper.appId(getView());
    }
}
