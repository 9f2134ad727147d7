/*
 * Limits the work hours bill list to what the current user may see and lists it newest first.
 * filterContainerInit adds an owner filter that defaults to the current user and records its
 * constant in the page cache. filterContainerSearchClick replaces that cache entry with the owner
 * value the user searches for. setFilter then reads the entry to decide which project, department
 * and own-bill conditions to add. The page cache is the only state these calls share, so setFilter
 * depends on the other two having set it.
 */
package kd.pmgt.pmpt.formplugin.planexec;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.pccs.placs.business.utils.task.WorkHoursUtils;
import kd.pccs.placs.formplugin.WorkHoursBillListPlugin;

import org.apache.commons.lang3.StringUtils;

public class PmWorkHourBillListPlugin extends WorkHoursBillListPlugin {
    /**
     * Constant default put on the owner filter and cached as the starting owner value.
     */
    private static final String OWNER_FILTER_VALUE = "103";
    private static final String PAGECACHE_OWNER = "pagecache_owner";
    /**
     * Owner value that, like a blank one, lets managers see the bills of their projects and
     * departments.
     */
    private final static String OTHER_USER = "104";

    protected static final Log log = LogFactory.getLog(PmWorkHourBillListPlugin.class);

    public PmWorkHourBillListPlugin() {
    }

    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        CommonFilterColumn ownerUserFilter = buildOwnerFilterColumn();

        // The column is configured and cached only when the list does not already contain an equal
        // column, so a repeated init does not add it twice.
        if (!filterColumnList.contains(ownerUserFilter)) {
            ownerUserFilter.setDefaultValue(RequestContext.get().getUserId());
            ownerUserFilter.setConstantDefaultValue(OWNER_FILTER_VALUE);
            filterColumnList.add(ownerUserFilter);

            getPageCache().put(PAGECACHE_OWNER, OWNER_FILTER_VALUE);
        }

        super.filterContainerInit(args);
    }

    public void setFilter(SetFilterEvent e) {
        String currentUserId = RequestContext.get().getUserId();
        // Clearing the main organization filter leaves visibility to the conditions built below.
        e.setMainOrgQFilter(null);

        List<QFilter> filters = e.getQFilters();
        QFilter qFilter = null;

        WorkHoursUtils util = this.getUtil();
        List<Object> projManagerProjects = util.getProjManagerProjects(currentUserId);
        List<Object> managerDepts = util.getManagerDepts(currentUserId);
        boolean isProjMaster = !CollectionUtils.isEmpty(projManagerProjects);
        boolean isDeptManager = !CollectionUtils.isEmpty(managerDepts);
        String ownerValue = this.getPageCache().get(PAGECACHE_OWNER);
        // Manager conditions are joined by or. Example: a user who manages projects P1 and P2 and
        // no department, with a blank owner value, ends with project.id in (P1, P2) or owner.id =
        // user. With any owner value other than blank or 104, this branch adds no condition.
        if (isProjMaster || isDeptManager) {
            if (isProjMaster && (StringUtils.isBlank(ownerValue) || StringUtils.equals(OTHER_USER, ownerValue))) {
                qFilter = new QFilter("project.id", "in", projManagerProjects);
            }

            if (isDeptManager && (StringUtils.isBlank(ownerValue) || StringUtils.equals(OTHER_USER, ownerValue))) {
                if (qFilter == null) {
                    qFilter = new QFilter("depart.id", "in", managerDepts);
                } else {
                    qFilter.or(new QFilter("depart.id", "in", managerDepts));
                }
            }

            // The own-bill condition is added only when the owner value is blank, and only when a
            // manager condition exists to join it to.
            if (qFilter != null && StringUtils.isBlank(ownerValue)) {
                qFilter.or(new QFilter("owner.id", "=", Long.valueOf(currentUserId)));
            }

            if (qFilter != null) {
                filters.add(qFilter);
            }
        } else {
            // Users who manage nothing see only the bills they own, whatever the owner value is.
            QFilter ownerFilter = new QFilter("owner.id", "=", Long.valueOf(currentUserId));
            filters.add(ownerFilter);
        }

        // Newest created first, with bill number breaking ties.
        e.setOrderBy("createtime desc,billno desc");
    }

    /**
     * Walks the custom filters from last to first and caches the first value of the first owner.id
     * condition found, or null when that value is blank, then stops. If no such condition exists,
     * the cached owner value is kept.
     */
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        Map<String, List<Map<String, List<Object>>>> map = args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> list = map.get("customfilter");
        // With no custom filters, the cached owner value stays as it was.
        if (list == null) {
            return;
        }

        for (int i = list.size() - 1; i >= 0; i--) {
            Map<String, List<Object>> listMap = list.get(i);
            List<Object> fieldNames = listMap.get("FieldName");
            if (fieldNames == null || fieldNames.isEmpty() || !StringUtils.equals("owner.id", (String) fieldNames.get(0))) {
                continue;
            }

            List<Object> values = listMap.get("Value");
            if (values == null || values.isEmpty()) {
                continue;
            }

            if (values.get(0) != null && !StringUtils.isBlank(values.get(0).toString())) {
                getPageCache().put(PAGECACHE_OWNER, values.get(0).toString());
                return;
            } else {
                getPageCache().put(PAGECACHE_OWNER, null);
                return;
            }
        }

    }

}
