// Stand-in for the planning base module's weekly work hours grid plug-in: only the members this project calls.
package kd.pccs.placs.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.pccs.placs.business.model.WorkhoursListConstant.WeekParam;
import kd.pccs.placs.formplugin.base.PlacsPluginHelper;
import kd.pmgt.pmbs.common.utils.DateUtil;

/**
 * Base of the weekly work hours grid: one "entryentity" row per task (task, majortype,
 * completionstatus) with the hours booked on each day of the shown week in day_1_actual ..
 * day_7_actual and day_1_effective .. day_7_effective. The shown week is the page cache entry "week"
 * (see WeekParam); THIS_WEEK_DAYS, LAST_WEEK_DAYS and NEXT_WEEK_DAYS hold the weeks' days (JSON
 * arrays of yyyy-MM-dd, Monday first) and WEEKFIRSTDAY / WEEKLASTDAY the shown week's bounds. The
 * buttons buttonlastweek / buttonthisweek / buttonnextweek switch the week, buttonrefresh reloads.
 * The task filters are the header fields "taskstatus" (completion status), "planfinishdate" (tasks
 * planned to end within that many days from today) and "fromtype" (plan type); custom parameters of
 * the same names preset them, and changing one reloads the grid. "headertitle" shows the week.
 */
public class WorkHoursListPlugin extends AbstractFormPlugin implements ClickListener {
    protected static final String ENTRY = "entryentity";
    private static final String[] BUTTONS = {"buttonlastweek", "buttonthisweek", "buttonnextweek", "buttonrefresh"};
    private static final String[] QUERY_KEYS = {"taskstatus", "planfinishdate", "fromtype"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        for (String key : BUTTONS) {
            Control button = getControl(key);
            button.addClickListener(this);
        }
    }

    /** A week button shows its week; the refresh button reloads the shown week. */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        WeekParam week = null;
        if ("buttonlastweek".equals(key)) {
            week = WeekParam.LASTWEEK;
        } else if ("buttonthisweek".equals(key)) {
            week = WeekParam.THISWEEK;
        } else if ("buttonnextweek".equals(key)) {
            week = WeekParam.NEXTWEEK;
        } else if (!"buttonrefresh".equals(key)) {
            return;
        }
        if (week != null) {
            setPageCache("week", week.getValue());
            updateWeekButtonStyle(week);
        }
        setWeekDaysCache();
        refreshDataGrid(getAppId());
    }

    protected void setPageCache(String key, String value) {
        getPageCache().put(key, value);
    }

    /** Caches the seven days of last, this and next week (Monday first, shifted by calAddDayNum). */
    protected void setWeekDaysCache() {
        Date now = DateUtil.getCurrentDate();
        int shift = calAddDayNum(now);
        getPageCache().put("LAST_WEEK_DAYS", weekDays(DateUtils.addDays(DateUtil.getLastWeekMonday(now), shift)));
        getPageCache().put("THIS_WEEK_DAYS", weekDays(DateUtils.addDays(DateUtil.getThisWeekMonday(now), shift)));
        getPageCache().put("NEXT_WEEK_DAYS", weekDays(DateUtils.addDays(DateUtil.getNextWeekMonday(now), shift)));
    }

    private static String weekDays(Date first) {
        List<String> days = new ArrayList<>(7);
        for (int i = 0; i < 7; i++) {
            days.add(DateUtil.formatShortDate(DateUtils.addDays(first, i)));
        }
        return SerializationUtils.toJsonString(days);
    }

    /** Days between Monday and the first day of the shown week: weeks run Monday to Sunday here. */
    protected int calAddDayNum(Date now) {
        return 0;
    }

    protected void updateWeekButtonStyle(WeekParam selected) {
    }

    /** Presets the query fields from the custom parameters of the same names (without reloading). */
    protected void initQueryBtnSelected() {
        getModel().beginInit();
        for (String key : QUERY_KEYS) {
            Object value = getView().getFormShowParameter().getCustomParam(key);
            if (value != null) {
                getModel().setValue(key, value.toString());
            }
        }
        getModel().endInit();
    }

    /** Changing a query field reloads the grid. */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        for (String key : QUERY_KEYS) {
            if (key.equals(e.getProperty().getName())) {
                refreshDataGrid(getAppId());
                return;
            }
        }
    }

    /** Text of a header field, null when empty. */
    protected String queryValue(String key) {
        Object value = getModel().getValue(key);
        return value == null || value.toString().trim().isEmpty() ? null : value.toString().trim();
    }

    /** "planendrange" = today and today plus the "planfinishdate" days; none without that choice. */
    protected void updatePlanEndRangeFilter() {
        String days = queryValue("planfinishdate");
        if (days == null || !days.matches("\\d+")) {
            getPageCache().put("planendrange", null);
            return;
        }
        Date today = DateUtil.getCurrentDate();
        getPageCache().put("planendrange", DateUtil.formatShortDate(today) + ","
                + DateUtil.formatShortDate(DateUtils.addDays(today, Integer.parseInt(days))));
    }

    /**
     * "headertitle" shows the week's first and last day; day columns get their date as caption and
     * today's columns are coloured when this week is shown.
     */
    protected void setHeaderTitle() {
        List<String> days = shownWeekDays();
        if (!days.isEmpty()) {
            getModel().beginInit();
            getModel().setValue("headertitle", days.get(0) + " ~ " + days.get(days.size() - 1));
            getModel().endInit();
        }
        String today = DateUtil.formatShortDate(DateUtil.getCurrentDate());
        EntryGrid grid = getControl(ENTRY);
        for (int i = 0; i < days.size(); i++) {
            Map<String, Object> props = new HashMap<>(2);
            props.put("text", days.get(i));
            getView().updateControlMetadata("day_" + (i + 1), props);
            if (days.get(i).equals(today)) {
                grid.setColumnProperty("day_" + (i + 1) + "_actual", "bc", "#fff1e6");
                grid.setColumnProperty("day_" + (i + 1) + "_effective", "bc", "#fff1e6");
            }
        }
    }

    /** The days of the shown week, from the week-days cache. */
    protected List<String> shownWeekDays() {
        String week = getPageCache().get("week");
        String key = WeekParam.LASTWEEK.getValue().equals(week) ? "LAST_WEEK_DAYS"
                : WeekParam.NEXTWEEK.getValue().equals(week) ? "NEXT_WEEK_DAYS" : "THIS_WEEK_DAYS";
        String json = getPageCache().get(key);
        return json == null ? new ArrayList<>() : SerializationUtils.fromJsonStringToList(json, String.class);
    }

    protected void refreshDataGrid(String appId) {
    }

    /**
     * Adds the hours of each record falling in the shown week (WEEKFIRSTDAY .. +6 days) to the row's
     * day column: day_n_actual and day_n_effective, n = 1 for the first day.
     */
    protected void fillCellValueAndStyle(int row, DynamicObject[] hours) {
        Date first = DateUtil.parseShortDate(getPageCache().get("WEEKFIRSTDAY"));
        if (first == null) {
            return;
        }
        for (DynamicObject hour : hours) {
            Date workDate = hour.getDate("workdate");
            if (workDate == null) {
                continue;
            }
            long diff = (DateUtil.parseShortDate(DateUtil.formatShortDate(workDate)).getTime() - first.getTime()) / 86_400_000L;
            if (diff < 0 || diff > 6) {
                continue;
            }
            add("day_" + (diff + 1) + "_actual", hour.getBigDecimal("actualhours"), row);
            add("day_" + (diff + 1) + "_effective", hour.getBigDecimal("effectivehours"), row);
        }
    }

    private void add(String field, BigDecimal value, int row) {
        if (value == null) {
            return;
        }
        Object old = getModel().getValue(field, row);
        getModel().setValue(field, old instanceof BigDecimal ? ((BigDecimal) old).add(value) : value, row);
    }

    protected List<QFilter> getQueryFilter(Map<String, Object> filterMap) {
        return null;
    }

    protected void setStatusFilter(List<QFilter> filterList, Map<String, Object> filterMap) {
        String status = queryValue("taskstatus");
        if (status != null) {
            filterList.add(new QFilter("completionstatus", "=", status));
            filterMap.put("completionstatus", status);
        }
    }

    protected void setPlanFinishDateFilter(List<QFilter> filterList, Map<String, Object> filterMap) {
        String range = getPageCache().get("planendrange");
        if (range == null || !range.contains(",")) {
            return;
        }
        Date from = DateUtil.parseShortDate(range.split(",")[0]);
        Date to = DateUtils.addDays(DateUtil.parseShortDate(range.split(",")[1]), 1);
        filterList.add(new QFilter("planendtime", ">=", from).and(new QFilter("planendtime", "<", to)));
        filterMap.put("planendrange", range);
    }

    protected void setFromTypeFilter(List<QFilter> filterList, Map<String, Object> filterMap) {
        String fromType = queryValue("fromtype");
        if (fromType != null) {
            filterList.add(new QFilter("belongplantype.plantype", "=", fromType));
            filterMap.put("fromtype", fromType);
        }
    }

    protected void setTaskPlanBeginAndPlanEndFilter(List<QFilter> filterList) {
    }

    protected void setUserIdFilter(List<QFilter> filterList) {
    }

    /** The application of the form (see PlacsPluginHelper.appId). */
    public String getAppId() {
        return PlacsPluginHelper.appId(getView());
    }
}
