// Stand-in for the planning base module's task scheduling helper: only the members this project calls.
package kd.pccs.placs.business.utils.task;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StoreRefs;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;

/**
 * Dates and durations of plan tasks on work calendars.
 *
 * <p>Calendars are records of entity {@value #CALENDAR_ENTITY}: project (basedata bd_project, set on a project
 * calendar), org (basedata bos_org, set on an org calendar), isindividuation (boolean, an individual calendar
 * overrides the shared one), version ("default" marks the default calendar), startvaliddate / endvaliddate (the valid
 * period) and the entry dateentry with workdate (date) and datetype ({@value #WORKDAY} work day, anything else a day
 * off). A date listed in a calendar takes its datetype from the first calendar listing it (individual calendars
 * first); a date no calendar lists is a work day from Monday to Friday.
 *
 * <p>The calendar of a project is its own, else that of the org given (or, without one, of the project's creating
 * org pmascreateorg), else the default calendar. The calendar of an org is its own, else the default calendar.
 *
 * <p>A duration counts the work days from the start day to the end day, both included. Adding n days to a start
 * moves to the n-th work day after it (the start, or the next work day when the start is a day off, is day 0).
 */
public final class TaskUtil {
    public static final String CALENDAR_ENTITY = "pmpt_projworkcalendarset";
    public static final String WORKDAY = "1";
    private static final String CALENDAR_FIELDS = "id,project,org,isindividuation,version,startvaliddate,endvaliddate,"
            + "dateentry,dateentry.workdate,dateentry.datetype";
    /** Longest walk through a calendar looking for work days (about ten years). */
    private static final int MAX_STEPS = 3700;

    private TaskUtil() {
    }

    // ---------------------------------------------------------------- durations

    /** Work days from start to end on the project's calendar; zero when a date is missing or end is before start. */
    public static BigDecimal getDaysBetweenTwoDate(Object projectId, Date startDate, Date endDate, String appId) {
        return getDaysBetweenTwoDate(projectCalendars(projectId, null), startDate, endDate);
    }

    /** Work days from start to end on the calendar of the project, falling back to the org's. */
    public static BigDecimal getDaysBetweenTwoDate(Object projectId, Object orgId, Date startDate, Date endDate,
                                                   String appId) {
        return getDaysBetweenTwoDate(projectCalendars(projectId, orgId), startDate, endDate);
    }

    /** Work days from start to end on the org's calendar. */
    public static BigDecimal getDaysBetweenTwoDateByOrg(Object orgId, Date startDate, Date endDate, String appId) {
        return getDaysBetweenTwoDate(orgCalendars(orgId), startDate, endDate);
    }

    /** The absolute duration of a task without a project: work days from start to end on the org's calendar. */
    public static BigDecimal getAbsDurationByOrgId(Object orgId, Date startDate, Date endDate, String appId) {
        return getDaysBetweenTwoDateByOrg(orgId, startDate, endDate, appId);
    }

    /** Work days from start to end, both included, on the given calendars (first listing a date wins). */
    public static BigDecimal getDaysBetweenTwoDate(List<DynamicObject> calendars, Date startDate, Date endDate) {
        if (startDate == null || endDate == null) {
            return BigDecimal.ZERO;
        }
        WorkDays days = new WorkDays(calendars);
        Calendar cur = dayOf(startDate);
        Calendar end = dayOf(endDate);
        long count = 0;
        while (!cur.after(end)) {
            if (days.isWorkDay(cur)) {
                count++;
            }
            cur.add(Calendar.DAY_OF_MONTH, 1);
        }
        return BigDecimal.valueOf(count);
    }

    // ---------------------------------------------------------------- adding days

    /** The date addDays work days after the start on the project's calendar (time of day kept). */
    public static Date getDateAfterAddDays(Object projectId, Date startDate, int addDays, String appId) {
        return addWorkDays(projectCalendars(projectId, null), startDate, addDays);
    }

    /** The date addDays work days after the start on the calendar of the project, falling back to the org's. */
    public static Date getDateAfterAddDays(Object projectId, Object orgId, Date startDate, int addDays, String appId) {
        return addWorkDays(projectCalendars(projectId, orgId), startDate, addDays);
    }

    /** The date addDays work days after the start on the org's calendar. */
    public static Date getDateAfterAddDaysByOrg(Object orgId, Date startDate, int addDays, String appId) {
        return addWorkDays(orgCalendars(orgId), startDate, addDays);
    }

    /**
     * Start of a successor task: the work day that follows the predecessor's end after relativeDuration days of lag
     * (0 = the next work day after the predecessor's end; a negative lag overlaps it). Null when the end is missing.
     */
    public static Date getDateAfterAddRelativeDays(Object projectId, Object orgId, Date preTaskPlanEndTime,
                                                   Integer relativeDuration, String appId) {
        if (preTaskPlanEndTime == null) {
            return null;
        }
        int lag = relativeDuration == null ? 0 : relativeDuration;
        List<DynamicObject> calendars = projectCalendars(projectId, orgId);
        if (lag >= 0) {
            WorkDays days = new WorkDays(calendars);
            Calendar cur = Calendar.getInstance();
            cur.setTime(preTaskPlanEndTime);
            int found = 0;
            for (int step = 0; step < MAX_STEPS; step++) {
                cur.add(Calendar.DAY_OF_MONTH, 1);
                if (days.isWorkDay(cur) && ++found > lag) {
                    return cur.getTime();
                }
            }
            throw noWorkDay(preTaskPlanEndTime);
        }
        return addWorkDays(calendars, preTaskPlanEndTime, lag + 1);
    }

    /** Moves from the start (snapped forward to a work day) by addDays work days, backwards when negative. */
    public static Date addWorkDays(List<DynamicObject> calendars, Date startDate, int addDays) {
        if (startDate == null) {
            return null;
        }
        WorkDays days = new WorkDays(calendars);
        Calendar cur = Calendar.getInstance();
        cur.setTime(startDate);
        int steps = 0;
        while (!days.isWorkDay(cur)) {
            cur.add(Calendar.DAY_OF_MONTH, 1);
            if (++steps > MAX_STEPS) {
                throw noWorkDay(startDate);
            }
        }
        int direction = addDays >= 0 ? 1 : -1;
        int left = Math.abs(addDays);
        steps = 0;
        while (left > 0) {
            cur.add(Calendar.DAY_OF_MONTH, direction);
            if (days.isWorkDay(cur)) {
                left--;
            }
            if (++steps > MAX_STEPS * 2) {
                throw noWorkDay(startDate);
            }
        }
        return cur.getTime();
    }

    // ---------------------------------------------------------------- work day checks

    /** Whether the date is a work day on the calendar of a project (type 1) or of an org (type 2). */
    public static boolean checkDateIsWorkDay(Date date, Object id, int type, String appId) {
        if (date == null) {
            return false;
        }
        List<DynamicObject> calendars = type == 1 ? projectCalendars(id, null) : orgCalendars(id);
        return new WorkDays(calendars).isWorkDay(dayOf(date));
    }

    // ---------------------------------------------------------------- calendar periods

    /** First day of the valid period of the calendar that applies to the project (falling back to the org's). */
    public static Calendar getFirstDayByProAndOrg(Object projectId, Object orgId, String appId) {
        return bound(projectCalendars(projectId, orgId), true);
    }

    /** Last day of the valid period of the calendar that applies to the project (falling back to the org's). */
    public static Calendar getEndDayByProjectAndOrg(Object projectId, Object orgId, String appId) {
        return bound(projectCalendars(projectId, orgId), false);
    }

    /** First day of the valid period of the org's calendar. */
    public static Calendar getFirstDayByOrg(Object orgId, String appId) {
        return bound(orgCalendars(orgId), true);
    }

    /** Last day of the valid period of the org's calendar. */
    public static Calendar getEndDayByOrg(Object orgId, String appId) {
        return bound(orgCalendars(orgId), false);
    }

    // ---------------------------------------------------------------- tasks on an org calendar

    /**
     * Ids of the tasks whose dates follow the org's calendar: tasks of projects created by the org (pmascreateorg)
     * that have no calendar of their own, and tasks without a project whose creating org (creatororg) is the org.
     */
    public static Set<Object> getTaskIdSetByOrgId(String orgId, String appId) {
        Set<Object> ids = new LinkedHashSet<>();
        long org = StoreRefs.toLong(orgId == null ? null : orgId.trim());
        if (org == 0L) {
            return ids;
        }
        String taskEntity = MetaDataUtil.getEntityId(appId, "task");
        DynamicObject[] projectTasks = BusinessDataServiceHelper.load(taskEntity, "id,project",
                new QFilter[]{new QFilter("project.pmascreateorg", "=", org)});
        Map<Long, Boolean> ownCalendar = new HashMap<>();
        for (DynamicObject task : projectTasks) {
            long project = StoreRefs.id(task, "project");
            boolean own = ownCalendar.computeIfAbsent(project, p -> !calendarsWhere(new QFilter("project", "=", p)).isEmpty());
            if (!own) {
                ids.add(task.getPkValue());
            }
        }
        DynamicObject[] orgTasks = BusinessDataServiceHelper.load(taskEntity, "id,project,creatororg",
                new QFilter[]{new QFilter("creatororg", "=", org)});
        for (DynamicObject task : orgTasks) {
            if (StoreRefs.id(task, "project") == 0L) {
                ids.add(task.getPkValue());
            }
        }
        return ids;
    }

    // ---------------------------------------------------------------- calendar look-up

    /** Calendars of the project; else of the org (or the project's creating org); else the default calendars. */
    public static List<DynamicObject> projectCalendars(Object projectId, Object orgId) {
        long project = StoreRefs.toLong(projectId);
        if (project != 0L) {
            List<DynamicObject> own = calendarsWhere(new QFilter("project", "=", project));
            if (!own.isEmpty()) {
                return own;
            }
        }
        long org = StoreRefs.toLong(orgId);
        if (org == 0L && project != 0L) {
            org = StoreRefs.id(BusinessDataServiceHelper.loadSingle(project, "bd_project"), "pmascreateorg");
        }
        return orgCalendars(org);
    }

    /** Calendars of the org (not of one of its projects); else the default calendars. */
    public static List<DynamicObject> orgCalendars(Object orgId) {
        long org = StoreRefs.toLong(orgId);
        if (org != 0L) {
            List<DynamicObject> own = new ArrayList<>();
            for (DynamicObject cal : calendarsWhere(new QFilter("org", "=", org))) {
                if (StoreRefs.id(cal, "project") == 0L) {
                    own.add(cal);
                }
            }
            if (!own.isEmpty()) {
                return own;
            }
        }
        return calendarsWhere(new QFilter("version", "=", "default"));
    }

    private static List<DynamicObject> calendarsWhere(QFilter filter) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject cal : BusinessDataServiceHelper.load(CALENDAR_ENTITY, CALENDAR_FIELDS, new QFilter[]{filter},
                "isindividuation desc")) {
            list.add(cal);
        }
        return list;
    }

    private static Calendar bound(List<DynamicObject> calendars, boolean first) {
        Date result = null;
        for (DynamicObject cal : calendars) {
            Date d = cal.containsProperty(first ? "startvaliddate" : "endvaliddate")
                    ? cal.getDate(first ? "startvaliddate" : "endvaliddate") : null;
            if (d == null) {
                for (DynamicObject row : StoreRefs.entry(cal, "dateentry")) {
                    Date w = row.getDate("workdate");
                    if (w != null && (d == null || (first ? w.before(d) : w.after(d)))) {
                        d = w;
                    }
                }
            }
            if (d != null && (result == null || (first ? d.before(result) : d.after(result)))) {
                result = d;
            }
        }
        if (result == null) {
            throw new KDBizException(ResManager.loadKDString("未找到可用的工作日历，请先设置工作日历。", "TaskUtil_0",
                    "pccs-placs-business", new Object[0]));
        }
        Calendar c = dayOf(result);
        if (!first) {
            c.set(Calendar.HOUR_OF_DAY, 23);
            c.set(Calendar.MINUTE, 59);
            c.set(Calendar.SECOND, 59);
        }
        return c;
    }

    private static Calendar dayOf(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private static KDBizException noWorkDay(Date from) {
        return new KDBizException(String.format(ResManager.loadKDString("%s 之后的日历中没有工作日。", "TaskUtil_1",
                "pccs-placs-business", new Object[0]), new SimpleDateFormat("yyyy-MM-dd").format(from)));
    }

    /** Day types of a list of calendars: the first calendar listing a date decides; unlisted weekdays are work days. */
    private static final class WorkDays {
        private final Map<String, Boolean> listed = new HashMap<>();
        private final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");

        WorkDays(List<DynamicObject> calendars) {
            if (calendars == null) {
                return;
            }
            for (DynamicObject cal : calendars) {
                for (DynamicObject row : StoreRefs.entry(cal, "dateentry")) {
                    Date d = row.getDate("workdate");
                    if (d != null) {
                        listed.putIfAbsent(fmt.format(d), WORKDAY.equals(StoreRefs.text(row, "datetype").trim()));
                    }
                }
            }
        }

        boolean isWorkDay(Calendar day) {
            Boolean work = listed.get(fmt.format(day.getTime()));
            if (work != null) {
                return work;
            }
            int dow = day.get(Calendar.DAY_OF_WEEK);
            return dow != Calendar.SATURDAY && dow != Calendar.SUNDAY;
        }
    }
}
