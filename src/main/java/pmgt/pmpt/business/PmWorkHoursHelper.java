/*
 * Work hours of plan tasks for the weekly work hours grid. A work hours record (pmpt_workhours)
 * holds the hours one person booked on one task for one day: task, workdate, actualhours and
 * effectivehours, with the owner, project and department of the bill.
 */
package pmgt.pmpt.business;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pccs.placs.business.model.WorkhoursListConstant;
import kd.pmgt.pmbs.common.utils.DateUtil;

import org.apache.commons.lang3.StringUtils;

public class PmWorkHoursHelper {
    /** Entity of the work hours records. */
    public static final String ENTITY_WORKHOURS = "pmpt_workhours";
    /** Fields loaded for each record. */
    private static final String SELECT_FIELDS = "id,billno,billstatus,owner,project,depart,task,workdate,actualhours,effectivehours";
    private static final Pattern SHORT_DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");

    /**
     * Loads, in one query, the work hours records of the given tasks that fall on a day of the
     * chosen week, and groups them by task id. week is the cached week choice (last, this or next
     * week, see WorkhoursListConstant.WeekParam); the day list of that week is taken from the
     * matching cache text, which names the days as yyyy-MM-dd dates (a JSON array or a comma list).
     * Records keep the day order; tasks without records are absent from the map. No task, an
     * unknown week or a week without days gives an empty map.
     */
    public static Map<Long, List<DynamicObject>> batchQueryWorkHours(Set<Long> taskIds, String week, String thisWeekDays,
            String lastWeekDays, String nextWeekDays) {
        Map<Long, List<DynamicObject>> taskWorkHoursMap = new HashMap<>(16);
        if (taskIds == null || taskIds.isEmpty()) {
            return taskWorkHoursMap;
        }
        String weekDays;
        if (WorkhoursListConstant.WeekParam.LASTWEEK.getValue().equals(week)) {
            weekDays = lastWeekDays;
        } else if (WorkhoursListConstant.WeekParam.NEXTWEEK.getValue().equals(week)) {
            weekDays = nextWeekDays;
        } else if (WorkhoursListConstant.WeekParam.THISWEEK.getValue().equals(week)) {
            weekDays = thisWeekDays;
        } else {
            return taskWorkHoursMap;
        }
        TreeSet<String> days = parseDays(weekDays);
        if (days.isEmpty()) {
            return taskWorkHoursMap;
        }
        // The range runs from the first day at 00:00 up to, but not including, the day after the last.
        Date firstDay = DateUtil.parseShortDate(days.first());
        Calendar afterLastDay = Calendar.getInstance();
        afterLastDay.setTime(DateUtil.parseShortDate(days.last()));
        afterLastDay.add(Calendar.DAY_OF_MONTH, 1);
        QFilter taskFilter = new QFilter("task", "in", new ArrayList<>(taskIds));
        QFilter dateFilter = new QFilter("workdate", ">=", firstDay).and(new QFilter("workdate", "<", afterLastDay.getTime()));
        DynamicObject[] workHours = BusinessDataServiceHelper.load(ENTITY_WORKHOURS, SELECT_FIELDS,
                new QFilter[]{taskFilter, dateFilter}, "workdate asc");
        for (DynamicObject workHour : workHours) {
            Date workDate = workHour.getDate("workdate");
            // Only the days of the week's list count, so a gap in the list is respected.
            if (workDate == null || !days.contains(DateUtil.formatShortDate(workDate))) {
                continue;
            }
            long taskId = workHour.getLong("task_id");
            taskWorkHoursMap.computeIfAbsent(taskId, k -> new ArrayList<>()).add(workHour);
        }
        return taskWorkHoursMap;
    }

    /** The yyyy-MM-dd dates named in the cached day text, sorted; blank text gives none. */
    private static TreeSet<String> parseDays(String weekDays) {
        TreeSet<String> days = new TreeSet<>();
        if (StringUtils.isBlank(weekDays)) {
            return days;
        }
        Matcher matcher = SHORT_DATE.matcher(weekDays);
        while (matcher.find()) {
            days.add(matcher.group());
        }
        return days;
    }
}
