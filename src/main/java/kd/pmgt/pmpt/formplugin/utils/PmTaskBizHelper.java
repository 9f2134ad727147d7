/*
 * Computes how many work days a task is overdue and fills that figure into grid rows. A task
 * counts as overdue when its actual end, or the current time if it has no actual end, falls after
 * the last second of its planned end day. Days are counted with the work calendar of the task's
 * project, or with the business organisation found from its plan type. setRowOverDays is the entry
 * point for row sets: it gathers project ids and their creating orgs, builds the calendar map and
 * the batch overdue map, then writes one value per row.
 */
package kd.pmgt.pmpt.formplugin.utils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pccs.placs.business.utils.task.TaskUtil;
import kd.pccs.placs.common.enums.PlanEnum;
import kd.pccs.placs.common.enums.StatusEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;

import org.apache.commons.lang3.StringUtils;

public class PmTaskBizHelper {
	private static Log log = LogFactory.getLog(PmTaskBizHelper.class);
	private static String appId = "pmgt";

	/**
	 * Returns a map from task id to overdue work days for every row, with zero for tasks that are
	 * not late. The tasks and the projects in projectIds are each loaded in one call. A project
	 * missing from projectIds, such as one reached through a relation task, is loaded on its first
	 * use.
	 */
	public static Map<Long, BigDecimal> batchGetOverDays(String appId, DynamicObjectCollection rows, Set<Object> projectIds) {

		Map<Long, BigDecimal> overDaysMap = new HashMap<>();
		if (rows.size() > 0) {
			String entityId = MetaDataUtil.getEntityId(appId, "task");
			// Rows are read by their "id" field, and duplicate ids collapse in the set, so each
			// task is loaded and keyed only once.
			Set<Long> taskIds = rows.stream().map(row -> row.getLong("id")).collect(Collectors.toSet());
			DynamicObject[] tasks = BusinessDataServiceHelper.load(taskIds.toArray(), EntityMetadataCache.getDataEntityType(entityId));
			Map<Long, DynamicObject> projectMap = new HashMap<>(16);
			if (projectIds.size() > 0) {
				DynamicObject[] projects = BusinessDataServiceHelper.load(projectIds.toArray(), EntityMetadataCache.getDataEntityType("bd_project"));
				for (DynamicObject project : projects) {
					projectMap.put(project.getLong("id"), project);
				}
			}

			for (DynamicObject task : tasks) {
				Boolean overdue = true;
				Date planendtime = task.getDate("planendtime");
				// A task with no planned end, such as an undated stage task, is never late.
				if (planendtime == null) {
					overDaysMap.put(Long.parseLong(task.getPkValue().toString()), BigDecimal.ZERO);
					continue;
				}
				// move the planned end to the last second of its day
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(planendtime);
				calendar.set(Calendar.HOUR_OF_DAY, 23);
				calendar.set(Calendar.MINUTE, 59);
				calendar.set(Calendar.SECOND, 59);
				planendtime = calendar.getTime();
				Date realEndTime = task.getDate("realendtime");
				DynamicObject project = task.getDynamicObject("project");
				// A task with a relation task takes its project from the relation task, which
				// overrides the task's own project.
				DynamicObject relationtask = task.getDynamicObject("relationtask");
				if (null != relationtask) {
					project = relationtask.getDynamicObject("project");
				}

				Date endDate;
				// Unfinished tasks are measured against the current moment, so their value grows
				// each day until they end.
				if (realEndTime == null) {
					endDate = new Date();
				} else {
					endDate = realEndTime;
				}

				if (endDate.compareTo(planendtime) <= 0) {
					overdue = false;
				}

				BigDecimal days = BigDecimal.ZERO;
				if (overdue) {
					if (project != null) {
						project = projectMap.computeIfAbsent(project.getLong("id"), id -> BusinessDataServiceHelper.loadSingle(id, "bd_project"));
						if (project != null) {
							// When the project has no creating org, a Long zero is passed, and the
							// counting method then uses its project-only overload.
							Object orgId = project.getDynamicObject("pmascreateorg") != null ? project.getDynamicObject("pmascreateorg").getPkValue() : Long.valueOf(0L);
							days = getWorkDaysBetweenTwoDaysByProject(project.getPkValue(), orgId, planendtime, endDate, task.getPkValue(), appId);
						}
					} else {
						DynamicObject org = getTaskBizOrgByPlanType(task, appId);
						if (null != org) {
							days = getWorkDaysBetweenTwoDaysByOrg(org.getPkValue(), planendtime, endDate, task.getPkValue(), appId);
						}
					}

					// The count from the helper is reduced by one before it is stored. For
					// example, a helper result of 3 is stored as 2; a count of 0, as when the task's
					// org is not found, stays 0.
					days = days.subtract(BigDecimal.ONE).max(BigDecimal.ZERO);
				}

				overDaysMap.put(Long.parseLong(task.getPkValue().toString()), days);
			}
		}

		return overDaysMap;
	}

	/**
	 * Single-task form of batchGetOverDays. It reloads the task by the row's primary key and loads
	 * the project on its own instead of using a preloaded map, so each call makes its own queries.
	 */
	public static BigDecimal getOverDays(String appId, DynamicObject row) {
		Boolean overdue = true;
		DynamicObject task = BusinessDataServiceHelper.loadSingle(row.getPkValue(), MetaDataUtil.getEntityId(appId, "task"));
		Date planendtime = task.getDate("planendtime");
		if (planendtime == null) {
			return BigDecimal.ZERO;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(planendtime);
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		planendtime = calendar.getTime();
		Date realEndTime = task.getDate("realendtime");
		DynamicObject project = task.getDynamicObject("project");
		DynamicObject relationtask = task.getDynamicObject("relationtask");
		if (null != relationtask) {
			project = relationtask.getDynamicObject("project");
		}

		Date endDate = null;
		if (realEndTime == null) {
			endDate = new Date();
		} else {
			endDate = realEndTime;
		}

		if (endDate.compareTo(planendtime) <= 0) {
			overdue = false;
		}

		BigDecimal days = BigDecimal.ZERO;
		if (overdue) {
			if (project != null) {
				project = BusinessDataServiceHelper.loadSingle(project.getPkValue(), "bd_project");
				Object orgId = project.getDynamicObject("pmascreateorg") != null ? project.getDynamicObject("pmascreateorg").getPkValue() : Long.valueOf(0L);
				days = getWorkDaysBetweenTwoDaysByProject(project.getPkValue(), orgId, planendtime, endDate, task.getPkValue(), appId);
			} else {
				DynamicObject org = getTaskBizOrgByPlanType(task, appId);
				if (null != org) {
					days = getWorkDaysBetweenTwoDaysByOrg(org.getPkValue(), planendtime, endDate, task.getPkValue(), appId);
				}
			}

			days = days.subtract(BigDecimal.ONE).max(BigDecimal.ZERO);
		}

		return days;
	}

	/**
	 * Returns the completion time from an approved task report at 100 percent, or null when there
	 * is none. A task with a source task is judged by every task that shares that source task, so
	 * a report on any of them counts. When several reports match, the first returned is used, with
	 * no ordering applied.
	 */
	public static Date taskIsCompletedThenGetCompleteDate(DynamicObject task, String appId) {
		DynamicObject sourceTask = task.getDynamicObject("sourcetask");
		DynamicObject[] tasks = null;
		if (sourceTask != null) {
			QFilter sourceFilter = new QFilter("sourcetask", "=", sourceTask.getPkValue());
			tasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(appId, "task"), "id", new QFilter[]{sourceFilter});
		} else {
			tasks = new DynamicObject[]{task};
		}

		QFilter taskFilter = new QFilter("task", "in", Arrays.stream(tasks).map(DataEntityBase::getPkValue).collect(Collectors.toList()));
		QFilter percentFilter = new QFilter("percent", "=", 100);
		QFilter reportStatusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
		DynamicObject[] reports = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(appId, "taskreport"), String.join(",", "completetime", "id", "billstatus"), new QFilter[]{taskFilter, percentFilter, reportStatusFilter});
		return reports != null && reports.length > 0 ? reports[0].getDate("completetime") : null;
	}

	/**
	 * Counts work days between two dates on the project's calendar and then corrects the count for
	 * non-work endpoints. orgId must be a Long, because it is cast before the comparison with
	 * zero.
	 */
	public static BigDecimal getWorkDaysBetweenTwoDaysByProject(Object projectId, Object orgId, Date beginDate, Date endDate, Object busiDataId, String appId) {
		BigDecimal days = BigDecimal.ZERO;
		// Both endpoint checks run before the count, and the project variant passes 1 as the third
		// argument.
		boolean beginIsWorkDay = TaskUtil.checkDateIsWorkDay(beginDate, projectId, 1, appId);
		boolean endDateIsWorkDay = TaskUtil.checkDateIsWorkDay(endDate, projectId, 1, appId);

		try {
			if ((Long)orgId != 0L) {
				days = TaskUtil.getDaysBetweenTwoDate(projectId, orgId, beginDate, endDate, appId);
			} else {
				days = TaskUtil.getDaysBetweenTwoDate(projectId, beginDate, endDate, appId);
			}
		} catch (Exception e) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String tips = String.format(ResManager.loadKDString("id为%1$s的数据，在获取日期：%2$s与日期：%3$s之间的工作日失败，无工作日。", "PmTaskBizHelper_2", "pmgt-pmpt-formplugin", new Object[0]), busiDataId, sdf.format(beginDate), sdf.format(endDate));
			log.error(e.getCause() + "\r\n" + tips);
		}

		// Only a non-work begin date changes the count. With both ends non-work, one is added only
		// if the count is already positive. With a non-work begin and a work end, one is always
		// added. For example, 2 becomes 3. A work-day begin leaves the count as it is.
		if (!beginIsWorkDay && !endDateIsWorkDay) {
			if (days.compareTo(BigDecimal.ZERO) > 0) {
				days = days.add(BigDecimal.ONE);
			}
		} else if (!beginIsWorkDay && endDateIsWorkDay) {
			days = days.add(BigDecimal.ONE);
		}

		return days;
	}

	/**
	 * Organisation counterpart of getWorkDaysBetweenTwoDaysByProject. It passes 2 to the endpoint
	 * checks, uses the org-based count, and applies the same endpoint correction and failure
	 * handling.
	 */
	public static BigDecimal getWorkDaysBetweenTwoDaysByOrg(Object orgId, Date beginDate, Date endDate, Object busiDataId, String appId) {
		BigDecimal days = BigDecimal.ZERO;
		boolean beginIsWorkDay = TaskUtil.checkDateIsWorkDay(beginDate, orgId, 2, appId);
		boolean endDateIsWorkDay = TaskUtil.checkDateIsWorkDay(endDate, orgId, 2, appId);

		try {
			days = TaskUtil.getDaysBetweenTwoDateByOrg(orgId, beginDate, endDate, appId);
		} catch (Exception e) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String tips = String.format(ResManager.loadKDString("获取id为%1$s的数据，工作日获取失败。请检查日期范围：%2$s至%3$s。", "PmTaskBizHelper_3", "pmgt-pmpt-formplugin", new Object[0]), busiDataId, sdf.format(beginDate), sdf.format(endDate));
			log.error(e.getCause() + "\r\n" + tips);
		}

		if (!beginIsWorkDay && !endDateIsWorkDay) {
			if (days.compareTo(BigDecimal.ZERO) > 0) {
				days = days.add(BigDecimal.ONE);
			}
		} else if (!beginIsWorkDay && endDateIsWorkDay) {
			days = days.add(BigDecimal.ONE);
		}

		return days;
	}

	/**
	 * Finds the organisation whose calendar applies to a task without a project, chosen by the
	 * number of its plan type. The codes are compared case-insensitively. The result is null when
	 * the task has no plan type, the code matches none of the three branches, or the plan is not
	 * found in the required status.
	 */
	public static DynamicObject getTaskBizOrgByPlanType(DynamicObject task, String appId) {
		DynamicObject belongplantype = task.getDynamicObject("belongplantype");
		DynamicObject bizOrg = null;
		if (null != belongplantype) {
			String belongtype = belongplantype.getString("number");
			Long planId;
			QFilter idFilter;
			QFilter statusFilter;
			DynamicObject plan;
			if (StringUtils.equalsIgnoreCase(belongtype, "TRANSACTIONPLAN_S")) {
				DynamicObject relationtask = task.getDynamicObject("relationtask");
				// The plan id comes from the relation task when there is one, otherwise from the
				// task itself.
				planId = 0L;
				if (null != relationtask) {
					planId = relationtask.getLong("planid");
				} else {
					planId = task.getLong("planid");
				}

				idFilter = new QFilter("id", "=", planId);
				// Only a department plan in published plan status supplies its org. Any other
				// status leaves bizOrg null.
				statusFilter = new QFilter("planstatus", "=", PlanEnum.PUBLISHED.getValue());
				plan = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(appId, "deptplan"), "assigner,billno, billstatus, creator, modifier, auditor, auditdate, modifytime, createtime, org, planningcycle, timerange, STARTTIME, ENDTIME, name, version, sourceplan, prechangeplan, planstatus, planstatus1", new QFilter[]{idFilter, statusFilter});
				if (null != plan) {
					bizOrg = plan.getDynamicObject("org");
				}
			}

			if (StringUtils.equalsIgnoreCase(belongtype, "PERSONALPLAN_S")) {
				DynamicObject relationtask = task.getDynamicObject("relationtask");
				planId = 0L;
				if (null != relationtask) {
					planId = relationtask.getLong("planid");
				} else {
					planId = task.getLong("planid");
				}

				idFilter = new QFilter("id", "=", planId);
				// Personal plans are filtered on bill status being checked, not on plan status.
				statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
				plan = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(appId, "personplan"), "billno, billstatus, creator, modifier, auditor, auditdate, modifytime, createtime, org, name, planningcycle, planstarttime, timerangestartdate, timerangeenddate, planperson,assigner", new QFilter[]{idFilter, statusFilter});
				if (null != plan) {
					bizOrg = plan.getDynamicObject("org");
				}
			}

			if (StringUtils.equalsIgnoreCase(belongtype, "ASSIGNTASK_S")) {
				// The task's own primary key is used to load it as an assign task, so this branch
				// relies on the task id also being an assign-task id.
				DynamicObject assigntask = BusinessDataServiceHelper.loadSingle(task.getPkValue(), MetaDataUtil.getEntityId(appId, "assigntask"));
				DynamicObject relationtask = assigntask.getDynamicObject("relationtask");
				if (relationtask != null) {
					relationtask = BusinessDataServiceHelper.loadSingle(relationtask.getPkValue(), MetaDataUtil.getEntityId(appId, "assigntask"));
					// The relation task's creator org takes precedence over the assign task's own
					// creator org.
					bizOrg = relationtask.getDynamicObject("creatororg");
				} else {
					bizOrg = assigntask.getDynamicObject("creatororg");
				}
			}
		}

		return bizOrg;
	}

	/**
	 * Writes overdue work days into overDayField of each row. Rows with a project use the project
	 * calendar map. Rows without one use batchGetOverDays, whose results carry the extra minus one
	 * and the endpoint correction that the calendar path does not apply.
	 */
	public static void setRowOverDays(DynamicObjectCollection rows, String appId, String overDayField) {
		// One lightweight query fetches each task's project and that project's creating org, so
		// the full task need not be loaded to group rows by project.
		DynamicObjectCollection rowData = QueryServiceHelper.query(MetaDataUtil.getEntityId(appId, "task"), "id,project,project.pmascreateorg", new QFilter[]{new QFilter("id", "in", rows.stream().map(DataEntityBase::getPkValue).distinct().toArray())});
		Set<Object> projectIds = rowData.stream().filter((obj) -> {
			// Null and zero project references are dropped, so projectIds holds only real project
			// ids.
			return obj.get("project") != null && obj.getLong("project") != 0L;
		}).map((obj) -> {
			return obj.getLong("project");
		}).collect(Collectors.toSet());
		Map<Object, Object> projectOrgIds = new HashMap<>(10);
		if (projectIds.size() > 0) {
			projectOrgIds = rowData.stream().filter((obj) -> {
				return obj.get("project.pmascreateorg") != null;
			}).collect(Collectors.toMap((k) -> {
				return k.getLong("project");
			}, (v) -> {
				return v.getLong("project.pmascreateorg");
			}, (existingValue, newValue) -> {
				return existingValue;
			}));
		}

		Map<Object, List<DynamicObject>> calenderList = getProjectCalendarList(projectIds, projectOrgIds);
		// The batch map is computed for every row, though below it is read only for rows without a
		// project.
		Map<Long, BigDecimal> overDaysMap = batchGetOverDays(appId, rows, projectIds);

		for (DynamicObject row : rows) {
			DynamicObject project = row.getDynamicObject("project");
			if (project != null) {
				BigDecimal overDays = getOverDaysByCalenderList(calenderList.get(project.getPkValue()), row);
				// The value is written only when the row's entity type has a "realtimedeviation"
				// property, whatever overDayField is named.
				if (row.getDataEntityType().getProperties().containsKey("realtimedeviation")) {
					row.set(overDayField, overDays);
				}
			} else {
				BigDecimal overDays = overDaysMap.get(row.getLong("id"));
				if (row.getDataEntityType().getProperties().containsKey("realtimedeviation") && overDays != null) {
					row.set(overDayField, overDays);
				}
			}
		}

	}

	/**
	 * Returns overdue work days counted against a given calendar list. It uses the same 23:59:59
	 * planned-end rule as getOverDays but applies no minus one or endpoint correction. A null
	 * list, for example a project missing from the calendar map, yields zero.
	 */
	public static BigDecimal getOverDaysByCalenderList(List<DynamicObject> calenderList, DynamicObject task) {
		Boolean overdue = true;
		Date planendtime = task.getDate("planendtime");
		if (planendtime == null) {
			return BigDecimal.ZERO;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(planendtime);
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		planendtime = calendar.getTime();
		Date realEndTime = task.getDate("realendtime");
		Date endDate;
		if (realEndTime == null) {
			endDate = new Date();
		} else {
			endDate = realEndTime;
		}

		if (endDate.compareTo(planendtime) <= 0) {
			overdue = false;
		}

		BigDecimal days = BigDecimal.ZERO;
		if (overdue && calenderList != null) {
			days = getWorkDaysBetweenTwoDaysByCalender(planendtime, endDate, task.getPkValue(), calenderList);
		}

		return days;
	}

	/**
	 * Returns zero and logs the task id and the date range when the calendar count throws, so one
	 * bad task does not stop a whole row set.
	 */
	public static BigDecimal getWorkDaysBetweenTwoDaysByCalender(Date beginDate, Date endDate, Object busiDataId, List<DynamicObject> calenderList) {
		BigDecimal days = BigDecimal.ZERO;

		try {
			days = TaskUtil.getDaysBetweenTwoDate(calenderList, beginDate, endDate);
		} catch (Exception e) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String tips = String.format(ResManager.loadKDString("id为%1$s的数据，在获取日期：%2$s与日期：%3$s之间的工作日失败，无工作日。", "PmTaskBizHelper_2", "pmgt-pmpt-formplugin", new Object[0]), busiDataId, sdf.format(beginDate), sdf.format(endDate));
			log.error(e.getCause() + "\r\n" + tips);
		}

		return days;
	}

	/**
	 * Has the same body as getWorkDaysBetweenTwoDaysByCalender. It is kept as a separate entry
	 * point for org calendar lists.
	 */
	public static BigDecimal getWorkDaysBetweenTwoDaysByOrgCalender(Date beginDate, Date endDate, Object busiDataId, List<DynamicObject> calenderList) {
		BigDecimal days = BigDecimal.ZERO;

		try {
			days = TaskUtil.getDaysBetweenTwoDate(calenderList, beginDate, endDate);
		} catch (Exception e) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String tips = String.format(ResManager.loadKDString("id为%1$s的数据，在获取日期：%2$s与日期：%3$s之间的工作日失败，无工作日。", "PmTaskBizHelper_2", "pmgt-pmpt-formplugin", new Object[0]), busiDataId, sdf.format(beginDate), sdf.format(endDate));
			log.error(e.getCause() + "\r\n" + tips);
		}

		return days;
	}

	/**
	 * Maps each project to its work calendars: the project's own calendars,
	 * else those of its creating org, else the default calendar.
	 */
	private static Map<Object, List<DynamicObject>> getProjectCalendarList(Set<Object> projectIds, Map<Object, Object> projectOrgIds) {
		Map<Object, List<DynamicObject>> projectCalenderMap = new HashMap<>(10);
		Map<Object, List<DynamicObject>> orgCalenderMap = new HashMap<>(10);
		QFilter projectFilter = new QFilter("project", "in", projectIds);
		// loadFromCache returns entries keyed by primary key. Sorting on isindividuation
		// descending puts individualised calendars first within each load.
		Map<Object, DynamicObject> projectCalendars = BusinessDataServiceHelper.loadFromCache("pmpt_projworkcalendarset", "id,project,org,isindividuation,dateentry,dateentry.seq,dateentry.datetype,dateentry.workdate,version", new QFilter[]{projectFilter}, "isindividuation desc");
		// Org calendars are fetched for every creating org in projectOrgIds, even though they are
		// used only for projects without a calendar of their own.
		QFilter orgFilter = new QFilter("org", "in", projectOrgIds.values());
		Map<Object, DynamicObject> orgCalendars = BusinessDataServiceHelper.loadFromCache("pmpt_projworkcalendarset", "id,org,isindividuation,dateentry,dateentry.seq,dateentry.datetype,dateentry.workdate,version", new QFilter[]{orgFilter}, "isindividuation desc");
		if (projectCalendars != null && !projectCalendars.isEmpty()) {
			for (Map.Entry<Object, DynamicObject> entry : projectCalendars.entrySet()) {
				DynamicObject project = entry.getValue().getDynamicObject("project");
				if (project != null) {
					List<DynamicObject> calList;
					if (!projectCalenderMap.containsKey(project.getPkValue())) {
						calList = new ArrayList<>(10);
					} else {
						calList = projectCalenderMap.get(project.getPkValue());
					}

					calList.add(entry.getValue());
					projectCalenderMap.put(project.getPkValue(), calList);
				}
			}
		}

		if (orgCalendars != null && !orgCalendars.isEmpty()) {
			for (Map.Entry<Object, DynamicObject> entry : orgCalendars.entrySet()) {
				DynamicObject org = entry.getValue().getDynamicObject("org");
				if (org != null) {
					List<DynamicObject> calList;
					if (!orgCalenderMap.containsKey(org.getPkValue())) {
						calList = new ArrayList<>(10);
					} else {
						calList = orgCalenderMap.get(org.getPkValue());
					}

					calList.add(entry.getValue());
					orgCalenderMap.put(org.getPkValue(), calList);
				}
			}
		}

		// The default list is loaded once and the same list instance is shared by every project
		// that falls back to it. Org lists are also shared between projects of the same org, so
		// callers must not modify the returned lists.
		List<DynamicObject> defaultCalender = getDefaultCalender();
		for (Object projectId : projectIds) {
			if (!projectCalenderMap.containsKey(projectId)) {
				Object orgId = projectOrgIds.get(projectId);
				projectCalenderMap.put(projectId, orgCalenderMap.getOrDefault(orgId, defaultCalender));
			}
		}

		return projectCalenderMap;
	}

	/**
	 * Collects every calendar set whose version is "default" into a new list. If none exist, the
	 * list is empty, and calendar counts for projects falling back to it depend on how TaskUtil
	 * treats an empty list.
	 */
	public static List<DynamicObject> getDefaultCalender() {
		List<DynamicObject> calList = new ArrayList<>(10);
		QFilter defaultVersionFilter = new QFilter("version", "=", "default");
		Map<Object, DynamicObject> defaultCalendars = BusinessDataServiceHelper.loadFromCache("pmpt_projworkcalendarset", "id,project,isindividuation,dateentry,dateentry.seq,dateentry.datetype,dateentry.workdate,version", new QFilter[]{defaultVersionFilter}, "isindividuation desc");
		for (Map.Entry<Object, DynamicObject> entry : defaultCalendars.entrySet()) {
			calList.add(entry.getValue());
		}

		return calList;
	}
}
