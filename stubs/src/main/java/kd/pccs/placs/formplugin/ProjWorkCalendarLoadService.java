// Stand-in for the planning base module's work calendar loading service: only the members this project calls.
package kd.pccs.placs.formplugin;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgTree;
import kd.pccs.placs.business.utils.task.TaskUtil;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.base.PlacsPluginHelper;
import kd.pmgt.pmbs.common.utils.DateUtil;

/**
 * Data of the work calendar form. Tree nodes are maps with id, name, parentid and isleaf ("1" leaf);
 * an org node's id is the org id, a project node's id is the project id followed by "proj". The
 * calendar of a node is its own shared calendar (entity TaskUtil.CALENDAR_ENTITY with project or org
 * set and isindividuation false); its days are the rows of "dateentry" (workdate, datetype).
 */
public final class ProjWorkCalendarLoadService {
    public static final String PROJ = "proj";

    private ProjWorkCalendarLoadService() {
    }

    /** Node map of an org as a root of the tree (expandable). */
    public static Map<String, String> orgNode(long orgId) {
        Map<String, String> node = new HashMap<>();
        node.put("id", String.valueOf(orgId));
        node.put("name", OrgTree.orgName(orgId));
        node.put("parentid", "");
        node.put("isleaf", "0");
        return node;
    }

    /** The node's own shared calendar ("<id>proj" for a project, else an org id), or null. */
    public static DynamicObject findCalendar(String nodeId) {
        if (nodeId == null || nodeId.trim().isEmpty()) {
            return null;
        }
        boolean project = nodeId.contains(PROJ);
        long id = PlacsPluginHelper.pk(nodeId.split(PROJ)[0]);
        for (DynamicObject cal : BusinessDataServiceHelper.load(TaskUtil.CALENDAR_ENTITY, "id",
                new QFilter[]{new QFilter(project ? "project" : "org", "=", id)})) {
            DynamicObject full = BusinessDataServiceHelper.loadSingle(cal.getPkValue(), TaskUtil.CALENDAR_ENTITY);
            boolean individual = Boolean.TRUE.equals(full.get("isindividuation"))
                    || "1".equals(String.valueOf(full.get("isindividuation")));
            if (!individual && (project || PlacsPluginHelper.pk(full.get("project")) == 0L)) {
                return full;
            }
        }
        return null;
    }

    /**
     * True when the node has no calendar of its own valid in the period from..to (yyyy-MM-dd): then
     * a calendar must be set before dates can be marked. A calendar without valid dates counts as valid.
     */
    public static boolean queryCalendarFlag(String nodeId, String dateFrom, String dateTo, String appId) {
        DynamicObject cal = findCalendar(nodeId);
        if (cal == null) {
            return true;
        }
        Date from = DateUtil.parseShortDate(dateFrom);
        Date to = DateUtil.parseShortDate(dateTo);
        Date start = cal.getDate("startvaliddate");
        Date end = cal.getDate("endvaliddate");
        return (start != null && to != null && start.after(to)) || (end != null && from != null && end.before(from));
    }

    /** Whether the project of the node ("<id>proj") has tasks. */
    public static boolean queryProjectTask(String appId, String projectNodeId) {
        long project = PlacsPluginHelper.pk(projectNodeId.split(PROJ)[0]);
        return project != 0L && QueryServiceHelper.exists(MetaDataUtil.getEntityId(appId, "task"),
                new QFilter[]{new QFilter("project", "=", project)});
    }

    /** Gives each date (yyyy-MM-dd) the date type in the node's calendar and saves it; false without a calendar. */
    public static boolean markDates(String nodeId, List<String> dates, String dateType) {
        DynamicObject cal = findCalendar(nodeId);
        if (cal == null) {
            return false;
        }
        List<DynamicObject> rows = cal.getDynamicObjectCollection("dateentry");
        for (String text : dates) {
            Date date = DateUtil.parseShortDate(text);
            if (date == null) {
                continue;
            }
            DynamicObject row = null;
            for (DynamicObject one : rows) {
                if (one.getDate("workdate") != null && DateUtil.compareByDay(one.getDate("workdate"), date) == 0) {
                    row = one;
                }
            }
            if (row == null) {
                row = cal.getDynamicObjectCollection("dateentry").addNew();
                row.set("workdate", date);
            }
            row.set("datetype", dateType);
        }
        SaveServiceHelper.save(cal);
        return true;
    }
}
