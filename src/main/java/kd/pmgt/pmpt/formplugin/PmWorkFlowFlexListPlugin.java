/*
 * Replaces the list data provider of a workflow tracking list, so that each loaded page first gets
 * overdue days set on its rows and then a workflow status lookup. For entities named as report
 * task views, the lookup targets each listed task's latest unchecked progress reports. For other
 * entities it targets the listed rows whose billstatus is not checked. getNextAuditors queries the
 * workflow service and, for each business object, builds the current node name followed by up to
 * three approver names, which getData writes into the row's nextauditor. The time spent on the
 * lookup is logged.
 */
package kd.pmgt.pmpt.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.api.IWorkflowService;
import kd.pccs.placs.common.enums.StatusEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.WorkFlowFlexListPlugin;
import kd.pmgt.pmpt.formplugin.utils.PmTaskBizHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 业务流程跟踪plugin
 */
public class PmWorkFlowFlexListPlugin extends WorkFlowFlexListPlugin {

	private static Log log = LogFactory.getLog(WorkFlowFlexListPlugin.class);

	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		args.setListDataProvider(new ListDataProvider() {

			@Override
			public DynamicObjectCollection getData(int startIndex, int pageSize) {
				// Loads the page as the default provider would; an empty page returns at once and
				// skips every workflow query.
				DynamicObjectCollection collection = super.getData(startIndex, pageSize);

				if (collection.isEmpty()) {
					return collection;
				}

				// The branch below uses contains, so any entity name that includes reporttaskview
				// takes the progress report path.
				String entityName = getEntityType().getName();
				// 设置超期天数
				PmTaskBizHelper.setRowOverDays(collection, PmWorkFlowFlexListPlugin.this.getAppId(), "realtimedeviation");

				long startTime = System.currentTimeMillis();

				// 进展汇报流程跟踪
				if (entityName.contains("reporttaskview")) {
					// 获取所有任务的pkId列表
					List<Long> pkIds = new ArrayList<Long>();
					collection.forEach(row -> {
						// Row primary keys become Long values for the in filter on the report's
						// task field.
						pkIds.add(Long.valueOf(row.getPkValue().toString()));
					});
					QFilter latestFilter = new QFilter("latest", "=", Boolean.TRUE);
					QFilter taskIdFilter = new QFilter("task", "in", pkIds);
					QFilter statusFilter = new QFilter("billstatus", "!=", StatusEnum.CHECKED.getValue());
					// 查询当有列表任务中非已审核的进度汇报数据
					DynamicObject[] noCheckedReports = BusinessDataServiceHelper.load(
							MetaDataUtil.getEntityId(PmWorkFlowFlexListPlugin.this.getAppId(), "taskreport"), "id,percent,autocomplete,task",
							new QFilter[] { latestFilter, taskIdFilter, statusFilter });
					// 获取非已审核的进度汇报id列表
					List<String> latestReportIds = Arrays.stream(noCheckedReports)
							.map(report -> report.getPkValue().toString()).collect(Collectors.toList());
					// Skips the workflow call when no task on this page has an unchecked latest
					// report.
					if (!latestReportIds.isEmpty())	{
						// 获取下一个审批人: each report's text goes to the row of its task
						Map<String, String> auditors = getNextAuditors(latestReportIds);
						Arrays.stream(noCheckedReports).forEach(report -> collection.stream()
								.filter(row -> row.getPkValue().equals(report.getDynamicObject("task").getPkValue()))
								.forEach(row -> row.set("nextauditor", auditors.get(report.getPkValue().toString()))));
					}
				}
				// 其他对象流程跟踪
				else {
					// 获取所有非已审核的任务pkId列表
					List<String> pkIds = collection.stream()
							.filter(row -> !StatusEnum.CHECKED.getValue().equals(row.get("billstatus"))).map(row -> row.getPkValue().toString())
							.collect( Collectors.toList());
					// Skips the workflow call when every row on the page is already checked.
					if (!pkIds.isEmpty())	{
						// 获取下一个审批人
						Map<String, String> auditors = getNextAuditors(pkIds);
						collection.forEach(row -> row.set("nextauditor", auditors.get(row.getPkValue().toString())));
					}
				}

				long endTime = System.currentTimeMillis();
				log.info("审核人数据加载B 用时： " + (endTime - startTime) + "ms");
				return collection;
			}
		});
	}

	/**
	* 获取下一个审批人
	* @param pkIds
	*/
	private Map<String, String> getNextAuditors(List<String> pkIds)
	{
		Map<String, String> auditors = new HashMap<>();
		// 获取每条记录的审批人
		Map<String, List<BizProcessStatus>> processStatusMap = null;
		// The workflow service takes an array of business ids and returns a map from each id to
		// its list of process status entries.
		String[] businessIds = new String[pkIds.size()];
		String nodeName = "";
		pkIds.toArray(businessIds);
		processStatusMap = ServiceFactory.getService(IWorkflowService.class).getBizProcessStatus(businessIds);
		// 拼接每条记录的流程节点名称和审批人
		for (Map.Entry<String, List<BizProcessStatus>> entry : processStatusMap.entrySet()) {
			List<BizProcessStatus> statuses = entry.getValue();
			// Entries are capped at three per record; for statuses A, B, C, D the text becomes
			// ",A,B,C..." and D is never read.
			int count = 0;
			StringBuilder participantName = new StringBuilder();
			StringBuilder msg = new StringBuilder();
			try {
				for (BizProcessStatus status : statuses) {
					// 更新当前节点
					nodeName = status.getCurrentNodeName();
					// 更新当前审批人
					String auditor = status.getParticipantName();
					// A comma goes before every entry, even one that adds no name; the single
					// leading comma is later removed with replaceFirst.
					participantName.append(',');
					// Process status "2" adds the localized suspended label instead of the
					// participant name, and a blank name adds nothing but still counts toward the
					// cap.
					if (status.getProcessStatus().equals("2")) {
						participantName.append(ResManager.loadKDString("挂起", "PmWorkFlowFlexListPlugin_0",
								"pmgt-pmpt-formplugin", new Object[0]));
					} else if ((auditor != null) && (!"".equals(auditor.trim()))) {
						participantName.append(auditor);
					}
					// 最多显示3个审批人
					if (++count == 3) {
						participantName.append("...");
						break;
					}
				}
				// With node N and names ",A,B" the text becomes "N/A,B"; nodeName holds the node
				// of the last status entry read.
				if (!StringUtils.isBlank(nodeName)) {
					msg.append(nodeName);
					if (!StringUtils.isBlank(participantName)) {
						msg.append('/');
						msg.append(participantName.toString().replaceFirst(",", ""));
					}
				}
				auditors.put(entry.getKey(), msg.toString());
			} catch (Exception e) {
				// A failure in one record is logged and the loop moves on to the next record.
				log.info("ErWorkFlowFlexListForOtherPlugin>>>获取审批人出现异常: " + e.getMessage());
			}
		}
		return auditors;
	}

	/**
	 * Fixes the application id as pmpt, which both the overdue-days helper and the taskreport
	 * entity id lookup receive.
	 */
	public String getAppId() {
		return "pmpt";
	}

}
