/*
 * Intercepts the taskreport operation on a task form and decides whether, and how, the progress
 * report form opens. The operation is cancelled when any latest, not yet checked report of the
 * task already has workflow status records. It is also cancelled when the current user is neither
 * the responsible person, the sharer nor a cooperation person. Otherwise the user's role chooses a
 * persontype filter for finding a pending report, meaning one that is temporarily saved or
 * unchecked. If such a report exists, the form opens in edit mode on it; if not, it opens in
 * add-new mode, in either case in a new main tab.
 */
package kd.pmgt.pmpt.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.api.IWorkflowService;
import kd.pccs.placs.business.model.ProgressReportConstant;
import kd.pccs.placs.common.enums.PersonTypeEnum;
import kd.pccs.placs.common.enums.StatusEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.base.AbstractPlacsBillPlugin;

public class PmTaskBasicDataPlugin extends AbstractPlacsBillPlugin {
	/**
	 * Value passed in the person custom parameter when the user is the responsible person or the
	 * sharer; COOPERATE_PERSONTYPE marks a cooperation person instead.
	 */
	public static final int RESPONORSHARE_PERSONTYPE = 1;
	public static final int COOPERATE_PERSONTYPE = 2;



	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String key = operate.getOperateKey();
		// Only the taskreport operation gets this check; every other operation runs with just the
		// base class behaviour.
		if(StringUtils.equals(key, "taskreport"))
		{
			doTaskReport(args);
		}
	}

	protected void doTaskReport(BeforeDoOperationEventArgs args) {
		Object taskId = getModel().getDataEntity().getPkValue();

		QFilter latestFilter = new QFilter("latest", "=", Boolean.TRUE);
		QFilter taskIdFilter = new QFilter("task", "=", taskId);
		QFilter statusFilter = new QFilter("billstatus", "!=", StatusEnum.CHECKED.getValue());
		// 查询当前任务非已审核的进度汇报数据
		DynamicObject[] noCheckedReports = BusinessDataServiceHelper.load(
				MetaDataUtil.getEntityId(getAppId(), "taskreport"), "id,task,percent,autocomplete",
				new QFilter[] { latestFilter, taskIdFilter, statusFilter } );
		// 获取非已审核的进度汇报id列表
		List<String> noCheckedReportIdList = Arrays.stream(noCheckedReports)
				.map(report -> report.getPkValue().toString()).collect(Collectors.toList());
		String[] noCheckedReportIds = new String[noCheckedReportIdList.size()];
		noCheckedReportIdList.toArray(noCheckedReportIds);
		// The result is keyed by report id, so a non-empty map means at least one unchecked latest
		// report of this task is already in a workflow, which blocks a new report.
		Map<String, List<BizProcessStatus>> bizProcessStatus = ServiceFactory.getService(IWorkflowService.class).getBizProcessStatus(noCheckedReportIds);
		// 判断是否存在流程记录
		if(bizProcessStatus != null && !bizProcessStatus.isEmpty())	{
			getView()
					.showTipNotification(
							ResManager.loadKDString("当前任务已有进度汇报进入审批流，请审批通过后再进行汇报。",
									"PmTaskBasicDataPlugin_0", "pmgt-pmpt-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}

		// The same map first builds the show parameter and is later set as its custom params, so
		// the person, editreport and addreport entries added below reach the opened form.
		Map<String,Object> map = new HashMap<String, Object>();
		map.put("formId", MetaDataUtil.getEntityId(getAppId(), "taskreport"));
		map.put("taskId", taskId);
		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
		showParameter.setAppId(getAppId());
		QFilter taskFilter = new QFilter("task", "=", taskId);
		QFilter pendingStatusFilter = new QFilter("billstatus", "=", StatusEnum.TEMPSAVE.getValue())
				.or("billstatus", "=", StatusEnum.UNCHECKED.getValue());
		QFilter[] filters = null;
		String userId = RequestContext.get().getUserId();
		DynamicObject responsiblePerson = (DynamicObject)getModel().getValue("responsibleperson");
		DynamicObjectCollection cooperationPersons = (DynamicObjectCollection)getModel().getValue("multicooperationperson");
		// Stays empty when no cooperation person is set, so the contains check below is simply
		// false.
		List<Long> cooperationPersonIds = new ArrayList<Long>();
		if(null != cooperationPersons && !cooperationPersons.isEmpty())
		{
			cooperationPersonIds = cooperationPersons.stream().map(person -> person.getLong("fbasedataid_id"))
					.collect(Collectors.toList());
		}
        DynamicObject sharer = (DynamicObject)getModel().getValue("sharer");
		// The responsible person or sharer check runs first, so a user who is also a cooperation
		// person still gets type 1; ids are compared as strings against the user id.
		if((null != responsiblePerson && StringUtils.equals(responsiblePerson.getString("id"), userId))
				|| ((null != sharer && StringUtils.equals(sharer.getString("id"), userId))))
		{
			map.put("person", RESPONORSHARE_PERSONTYPE);
			QFilter taskReportPersonType = new QFilter("persontype", "=", PersonTypeEnum.RESPONSIBLEPERSON.getValue())
					.or("persontype", "=", PersonTypeEnum.SHARER.getValue());
			filters = new QFilter[] {taskFilter,pendingStatusFilter,taskReportPersonType};
		}else if(cooperationPersonIds.contains(Long.parseLong(userId))) {
			map.put("person", COOPERATE_PERSONTYPE);
			QFilter taskReportPersonType = new QFilter("persontype", "=", PersonTypeEnum.COOPERATIONPERSON.getValue());
			filters = new QFilter[] {taskFilter,pendingStatusFilter,taskReportPersonType};
		}else {
			getView().showMessage(ResManager.loadKDString("只有任务的责任人、协办人和共享人，才能汇报该任务。",
					"PmTaskBasicDataPlugin_2", "pmgt-pmpt-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		// filters is always set at this point, because the only branch that leaves it null returns
		// early.
		DynamicObject[] taskReports = BusinessDataServiceHelper.load(
				MetaDataUtil.getEntityId(getAppId(), "taskreport"), ProgressReportConstant.AllProperty, filters);
		// If several pending reports match, the form edits the first one returned; otherwise a new
		// report is created.
		if (null != taskReports && taskReports.length > 0) {
			showParameter.setStatus(OperationStatus.EDIT);
			map.put("editreport", Boolean.TRUE);
			((BillShowParameter) showParameter).setPkId(taskReports[0].getPkValue());
		} else {
			showParameter.setStatus(OperationStatus.ADDNEW);
			map.put("addreport", Boolean.TRUE);
		}
		showParameter.setCustomParams(map);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);// 在主页签打开
		getView().showForm(showParameter);
	}


}
