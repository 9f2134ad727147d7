/*
 * Reschedules plan tasks after a work calendar was changed. The priority comes from the
 * change-calendar tip: 1 keeps each task's duration (absoluteduration, in work days counting the
 * start day) and moves its planned end along the new calendar; any other value keeps the planned
 * end and recounts the duration. Finished tasks (percent 100) and tasks without a planned start
 * keep their values; with priority 1 a zero duration keeps the end as well.
 */
package pmgt.pmpt.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pccs.placs.business.utils.task.TaskUtil;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;

import org.apache.commons.lang3.StringUtils;

public class PmptTaskUtil {
    /** Priority value that keeps the task duration. */
    public static final int PRIORITY_DURATION = 1;
    private static final BigDecimal HUNDRED = new BigDecimal("100");
    private static final String TASK_FIELDS = "id,project,planstarttime,planendtime,absoluteduration,percent";

    /**
     * Reschedules the tasks of a project after its calendar changed (projectId is the project id as
     * text). The project calendar decides the work days.
     */
    public static void updateTimeWhenCalChange(String projectId, int priority, String appId) {
        if (StringUtils.isBlank(projectId)) {
            return;
        }
        Long project = Long.valueOf(projectId.trim());
        DynamicObject[] tasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(appId, "task"), TASK_FIELDS,
                new QFilter[]{new QFilter("project", "=", project)});
        List<DynamicObject> changed = new ArrayList<>(tasks.length);
        for (DynamicObject task : tasks) {
            if (reschedule(task, project, null, priority, appId)) {
                changed.add(task);
            }
        }
        save(changed);
    }

    /**
     * Reschedules the tasks of an organization after its calendar changed (orgId is the org id as
     * text; the tasks are those TaskUtil.getTaskIdSetByOrgId finds). A task with a project goes by
     * its project's calendar, which falls back to the organization's; any other task goes by the
     * organization's calendar.
     */
    public static void updateTimeWhenOrgCalChange(String orgId, int priority, String appId) {
        if (StringUtils.isBlank(orgId)) {
            return;
        }
        Set<Object> taskIds = TaskUtil.getTaskIdSetByOrgId(orgId, appId);
        if (taskIds == null || taskIds.isEmpty()) {
            return;
        }
        Long org = Long.valueOf(orgId.trim());
        DynamicObject[] tasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(appId, "task"), TASK_FIELDS,
                new QFilter[]{new QFilter("id", "in", new ArrayList<>(taskIds))});
        List<DynamicObject> changed = new ArrayList<>(tasks.length);
        for (DynamicObject task : tasks) {
            DynamicObject project = task.getDynamicObject("project");
            Object projectId = project == null ? null : project.getPkValue();
            if (reschedule(task, projectId, projectId == null ? org : null, priority, appId)) {
                changed.add(task);
            }
        }
        save(changed);
    }

    /**
     * Recomputes one task on the calendar of projectId, or of orgId when projectId is null.
     * Returns whether a value changed.
     */
    private static boolean reschedule(DynamicObject task, Object projectId, Object orgId, int priority, String appId) {
        if (task.getBigDecimal("percent").compareTo(HUNDRED) >= 0) {
            return false;
        }
        Date startTime = task.getDate("planstarttime");
        if (startTime == null) {
            return false;
        }
        if (priority == PRIORITY_DURATION) {
            BigDecimal absoluteDuration = task.getBigDecimal("absoluteduration");
            if (absoluteDuration.compareTo(BigDecimal.ZERO) == 0) {
                return false;
            }
            // The start day is day one, so a 5-day task ends 4 work days after its start.
            int addDays = absoluteDuration.intValue() - 1;
            Date newEndTime = projectId != null
                    ? TaskUtil.getDateAfterAddDays(projectId, startTime, addDays, appId)
                    : TaskUtil.getDateAfterAddDaysByOrg(orgId, startTime, addDays, appId);
            if (newEndTime == null || newEndTime.equals(task.getDate("planendtime"))) {
                return false;
            }
            task.set("planendtime", newEndTime);
        } else {
            Date endTime = task.getDate("planendtime");
            if (endTime == null) {
                return false;
            }
            BigDecimal newDuration = projectId != null
                    ? TaskUtil.getDaysBetweenTwoDate(projectId, startTime, endTime, appId)
                    : TaskUtil.getAbsDurationByOrgId(orgId, startTime, endTime, appId);
            if (newDuration == null || newDuration.compareTo(task.getBigDecimal("absoluteduration")) == 0) {
                return false;
            }
            task.set("absoluteduration", newDuration);
        }
        return true;
    }

    private static void save(List<DynamicObject> tasks) {
        if (!tasks.isEmpty()) {
            SaveServiceHelper.save(tasks.toArray(new DynamicObject[0]));
        }
    }
}
