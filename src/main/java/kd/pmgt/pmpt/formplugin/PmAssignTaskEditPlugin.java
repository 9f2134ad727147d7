/*
 * Drives the edit form for issuing a project task. It narrows the person and department pickers to
 * the current user's organisation ranges, fills defaults such as status, organisation and bill
 * number once data is bound, and keeps the planned dates and the day count in "absoluteduration"
 * consistent. Every date change goes through propertyChanged into pmCheckInputTime, which only
 * warns, and then into calAbsoluteTime, which recomputes the duration. When a bill opened as a
 * copy finds that its stored duration no longer matches its dates, afterBindData opens a modal
 * prompt. The answer comes back through closedCallBack, which either moves the end date or
 * recomputes the duration.
 */
package kd.pmgt.pmpt.formplugin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pccs.placs.business.utils.task.TaskUtil;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.AssignTaskEditPlugin;
import kd.pmgt.pmbs.business.helper.UserOrgRangeHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.OrgTreeUtils;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;

import pmgt.pmpt.business.PmPlanAchieveHelper;

/**
 * Title : 项目任务下达编辑页
 * Description : 项目任务下达编辑页
 */
public class PmAssignTaskEditPlugin extends AssignTaskEditPlugin implements HyperLinkClickListener {

    /**
     * Custom show-parameter key; afterBindData treats the form as a copy only when this key is
     * present together with a true "iscopy" flag.
     */
    private static final String PARENT_BILL_ID = "parentBillId";

    /**
     * Keeps the parent's listeners, then registers this plugin as F7 listener on the five person
     * and department fields so beforeF7Select can filter them. It also listens for hyperlinks on
     * the deliverable grid so hyperLinkClick sees clicks on its template column.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        //责任人、参与人、下达人、责任部门、参与部门
        BasedataEdit responsiblePerson = getControl("responsibleperson");
        responsiblePerson.addBeforeF7SelectListener(this);
        BasedataEdit multiCooperationPerson = getControl("multicooperationperson");
        multiCooperationPerson.addBeforeF7SelectListener(this);
        BasedataEdit assigner = getControl("assigner");
        assigner.addBeforeF7SelectListener(this);
        BasedataEdit responsibleDept = getControl("responsibledept");
        responsibleDept.addBeforeF7SelectListener(this);
        BasedataEdit multiCooperationDept = getControl("multicooperationdept");
        multiCooperationDept.addBeforeF7SelectListener(this);

        //交付物明细
        EntryGrid entryGrid = getControl("taskresultdocentry");
        entryGrid.addHyperClickListener(this);
    }

    /**
     * Runs the parent's filtering first, then adds a filter chosen by property name; any other
     * property gets nothing extra here.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {
        super.beforeF7Select(arg);
        String propName = arg.getProperty().getName();
        ListShowParameter param = (ListShowParameter) arg.getFormShowParameter();
        switch (propName) {
            case "responsibleperson":
            case "multicooperationperson":
            case "assigner":
                // This method sets the F7 style only for the three person pickers; the department
                // pickers are not given a style here.
                param.setF7Style(3);
                List<QFilter> qFilterList = param.getListFilterParameter().getQFilters();
                //获取当前用户id
                long currUserId = RequestContext.get().getCurrUserId();
                List<Long> userOrgRanges = UserOrgRangeHelper.getUserOrgRanges(currUserId);
                // People are limited to those whose department entry lies in the current user's
                // organisation ranges; with no ranges no filter is added, so the picker shows its
                // full list.
                if (userOrgRanges.size() > 0) {
                    qFilterList.add(new QFilter("entryentity.dpt.id", "in", userOrgRanges));
                }
                break;
            case "responsibledept":
            case "multicooperationdept":
                long userId = RequestContext.get().getCurrUserId();
                // Reuses the list variable declared in the person case, which is legal because all
                // cases share one switch scope.
                userOrgRanges = UserOrgRangeHelper.getUserOrgRanges(userId);
                // The pattern comes from the current organisation's "orgseparate" parameter; the
                // sub-units found under the user's ranges are mapped to their parents, and only
                // those parent ids are offered. If no sub-units are found, the picker stays
                // unfiltered.
                String pattern = ProjectPermissionHelper.getPatternIdByParam(RequestContext.get().getOrgId(), "orgseparate");
                List<Long> allSubOrgUnits = ProjectPermissionHelper.getAllSubOrgUnitsByPattern(pattern, userOrgRanges, "01");
                if (allSubOrgUnits.size() > 0) {
                    List<Long> parentByOrgIds = OrgTreeUtils.getParentByOrgIds(allSubOrgUnits, "01");
                    param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", parentByOrgIds));
                    param.setF7ClickByFilter(true);
                }
                break;
        }
    }

    @Override
    protected ListFilterParameter setProjectListFilter() {
        return super.setProjectListFilter();
    }

    /**
     * Runs after the model is bound to the view: defaults the status and organisations, generates
     * the bill number for new drafts, and for copies checks the stored duration against the
     * current calendars.
     */
    @Override
    public  void afterBindData(EventObject e) {
        super.afterBindData(e);

        Object billstatus = this.getModel().getValue("billstatus");

        //单据状态默认暂存
        if (StringUtils.isBlank(billstatus)){
            billstatus = StatusEnum.TEMPSAVE.getValue();
            this.getModel().setValue("billstatus", billstatus);
        }
        // 申请组织带出用户部门
        if (StatusEnum.TEMPSAVE.getValue().equals(billstatus)){
            long orgId = RequestContext.get().getOrgId();
            this.getModel().setValue("creatororg", orgId);
        }

        // 制单人业务组织
        Object mainorgofuser = this.getModel().getValue("mainorgofuser");
        // Filled only when empty, so a stored value is never overwritten; without a creator
        // nothing is set.
        if (mainorgofuser == null) {
            DynamicObject creator = (DynamicObject) this.getModel().getValue("creator");
            if (creator != null) {
                // The creator's primary key is turned into a long through its string form, so a
                // non-numeric key would throw NumberFormatException.
                long userMainOrgId = UserServiceHelper.getUserMainOrgId(Long.parseLong(creator.getPkValue().toString()));
                this.getModel().setValue("mainorgofuser", userMainOrgId);
            }
        }

        //编码规则
        String formId = this.getView().getEntityId();
        boolean fromDatabase = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
        //非从数据库中加载并且单据状态为暂存
        if (StatusEnum.TEMPSAVE.getValue().equals(billstatus) && !fromDatabase){
            // An empty entity of the form's own type stands in for the bill in all three
            // coding-rule calls, each keyed by the current organisation id as a string.
            DynamicObject emptyBill = new DynamicObject(EntityMetadataCache.getDataEntityType(formId));
            boolean isExistCodeRule = CodeRuleServiceHelper.isExist(formId,emptyBill,String.valueOf(RequestContext.get().getOrgId()));
            if(isExistCodeRule){
                //生成编码
                String billNo=CodeRuleServiceHelper.getNumber(formId, emptyBill,String.valueOf(RequestContext.get().getOrgId()));
                // A null number leaves the field as it is.
                if(billNo!=null){
                    this.getModel().setValue("number", billNo);
                }

                boolean isModifiable=CodeRuleServiceHelper.isModifiable(formId,emptyBill,String.valueOf(RequestContext.get().getOrgId()));
                // The number field stays editable only when the coding rule allows changes.
                this.getView().setEnable(isModifiable, new String[]{"number"});
            }
        }

        Boolean isCopy = (Boolean) this.getView().getFormShowParameter().getCustomParam("iscopy");
        Object parentBillId = this.getView().getFormShowParameter().getCustomParam(PARENT_BILL_ID);
        // Both a true "iscopy" flag and a parent bill id are needed; a null flag counts as false.
        if((isCopy != null && isCopy) && null != parentBillId){
            DynamicObject createOrg = (DynamicObject) this.getModel().getValue("createorg");
            DynamicObject project = (DynamicObject) this.getModel().getValue("project");
            Date planStartTime = (Date) this.getModel().getValue("planstarttime");
            Date planEndTime = (Date) this.getModel().getValue("planendtime");
            // Without a creating organisation no calendar can be chosen, so the check stops here.
            if(createOrg == null){
                return;
            }else{
                if (null != planStartTime && null != planEndTime) {
                    BigDecimal absDuration ;
                    if (project != null) {
                        absDuration = TaskUtil.getDaysBetweenTwoDate(project.getPkValue(), createOrg.getPkValue(), planStartTime, planEndTime,getAppId());
                    } else {
                        absDuration = TaskUtil.getAbsDurationByOrgId(createOrg.getPkValue(), planStartTime, planEndTime,getAppId());
                    }
                    // compareTo is used instead of equals, so 5 and 5.00 count as the same
                    // duration. A real difference, such as a stored 5 against a recomputed 4,
                    // opens the prompt.
                    BigDecimal  oldAbsoluteDuration = this.getModel().getDataEntity().getBigDecimal("absoluteduration");
                    if(oldAbsoluteDuration.compareTo(absDuration) != 0){
                        // The prompt gets an empty parameter map; its answer is handled under the
                        // action id "closesetcalendartip".
                        Map<String, Object> params = new HashMap<>(16);
                        //弹框
                        CloseCallBack closeCallBack = new CloseCallBack(this, "closesetcalendartip");
                        FormShowParameter param = new FormShowParameter();
                        param.getOpenStyle().setShowType(ShowType.Modal);
                        // The prompt's form id is resolved through the application key from
                        // getAppId.
                        param.setFormId(MetaDataUtil.getEntityId(this.getAppId(),"changecalendartips"));
                        param.setCloseCallBack(closeCallBack);
                        param.setCustomParams(params);
                        this.getView().showForm(param);
                    }
                }
            }
        }
    }

    /**
     * Handles the answer from the calendar prompt. Other action ids, or a prompt closed with no
     * return data, only reach the parent.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        //复制业务日历弹框
        if("closesetcalendartip".equals(actionId) && closedCallBackEvent.getReturnData() != null){
            // The choice is the text before the first [" in the string form of the returned data,
            // or the whole string if that sequence is absent.
            String priority = closedCallBackEvent.getReturnData().toString().split("\\[\"")[0];

            // The organisation is read from "createorg", the field whose calendar afterBindData
            // checked the duration with, as calAbsoluteTime does.
            DynamicObject org = (DynamicObject) this.getModel().getValue("createorg");
            DynamicObject project = (DynamicObject) this.getModel().getValue("project");
            Date startTime = this.getModel().getDataEntity().getDate("planstarttime");
            Date endTime = this.getModel().getDataEntity().getDate("planendtime");

            //优先保留任务时间
            if("1".equals(priority)){
                //任务完成度
                BigDecimal percent = this.getModel().getDataEntity().getBigDecimal("percent");
                // A task already at 100 percent is left unchanged, in this branch and in the other
                // one.
                if(percent.compareTo(new BigDecimal("100")) == 0){
                    return;
                }

                //相对时长
                BigDecimal absoluteDuration = this.getModel().getDataEntity().getBigDecimal("absoluteduration");
                // A zero duration or a missing start date leaves the end date as it is.
                if(absoluteDuration.compareTo(BigDecimal.ZERO) == 0 || startTime == null){ return; }
                // Adds the duration minus one, because the start day counts as day one: a 5-day
                // task ends 4 calendar days after its start. The organisation-calendar result is
                // always computed first and is replaced by the project-calendar result when a
                // project is set.
                Date newPlanEndTime = TaskUtil.getDateAfterAddDaysByOrg(org.getPkValue(),startTime,absoluteDuration.intValue()-1,getAppId());
                if(null != project){
                    newPlanEndTime = TaskUtil.getDateAfterAddDays(project.getPkValue(),startTime,absoluteDuration.intValue()-1,getAppId());
                }

                // Setting the value between beginInit and endInit keeps propertyChanged from
                // firing, so the new end date does not trigger calAbsoluteTime again; updateView
                // then refreshes the control by hand.
                this.getModel().beginInit();
                this.getModel().setValue("planendtime",newPlanEndTime);
                this.getModel().endInit();
                this.getView().updateView("planendtime");
            }else{
                //优先保留完成时间
                //任务完成度
                BigDecimal percent = this.getModel().getDataEntity().getBigDecimal("percent");
                if(percent.compareTo(new BigDecimal("100")) == 0){
                    return;
                }

                //重新计算相对时长
                BigDecimal newAbsoluteDuration;
                if (project != null) {
                    // Uses the same calendar choice as calAbsoluteTime.
                    newAbsoluteDuration = TaskUtil.getDaysBetweenTwoDate(project.getPkValue(), org.getPkValue(), startTime, endTime,getAppId());
                } else {
                    newAbsoluteDuration = TaskUtil.getAbsDurationByOrgId(org.getPkValue(), startTime, endTime,getAppId());
                }

                // Written in init mode for the same reason as the end date above, then refreshed
                // explicitly.
                this.getModel().beginInit();
                this.getModel().setValue("absoluteduration",newAbsoluteDuration);
                this.getModel().endInit();
                this.getView().updateView("absoluteduration");
            }
        }
    }

    /**属性发生改变完成改变*/
    public void propertyChanged(PropertyChangedArgs e){
        // Only the first entry of the change set is read, so in a batch change only that entry's
        // value and row are used; the row index matters only for the entry field "attachtype".
        ChangeData changeSet = e.getChangeSet()[0];
        int rowIndex = e.getChangeSet()[0].getRowIndex();

        String key = e.getProperty().getName();
        Object newValue = changeSet.getNewValue();
        switch (key) {
            case "planstarttime":{
                // A start or end change first warns about a bad order and then recomputes the
                // duration; the warning does not stop the recomputation.
                this.pmCheckInputTime("planstarttime");
                //计算相对时长
                this.calAbsoluteTime();
                break;
            }
            case "planendtime":{
                this.pmCheckInputTime("planendtime");
                //计算相对时长
                this.calAbsoluteTime();
                break;
            }
            case "responsibleperson":{
                this.checkResponsiblePerson("responsibleperson");
                break;
            }
            case "multicooperationperson":{
                this.checkResponsiblePerson("multicooperationperson");
                break;
            }
            case "transactiontype":{
                this.deleteResultDocEntry();
                this.setTransactionEntryEnable();
                break;
            }
            case "attachtype":{
                DynamicObject attachType = (DynamicObject)newValue;
                // Fills the template file of the changed row in the deliverable grid from the
                // attachment type just chosen.
                PmPlanAchieveHelper.setTemplateFile(this.getView(), rowIndex, "templatefile", attachType,"resultname", "taskresultdocentry");
                break;
            }
            case "project":{
                //设置时间控件范围
                this.setDateEditRange();
                break;
            }
            case "createorg": {
                //设置时间控件范围
                this.setDateEditRange();
                break;
            }
        }
    }

    /**检查开始完成时间
     */
    private void pmCheckInputTime(String changeField) {
        // Only shows a tip and keeps the entered value. Equal start and end dates pass because
        // after() is strict, and nothing is checked while either date is empty.
        Date planStartTime = (Date) this.getModel().getValue("planstarttime");
        Date planEndTime = (Date) this.getModel().getValue("planendtime");
        if ("planstarttime".equals(changeField)) {
            if (planStartTime == null) {
                return;
            }
            if (planEndTime != null && planStartTime.after(planEndTime)) {
                this.getView().showTipNotification(ResManager.loadKDString("开始时间不能晚于完成时间。","PmAssignTaskEditPlugin_1","pmgt-pmpt-formplugin", new Object[0]));
            }
        } else if ("planendtime".equals(changeField)) {
            if (planEndTime == null) {
                return;
            }
            if (planStartTime != null && planStartTime.after(planEndTime)) {
                this.getView().showTipNotification(ResManager.loadKDString("完成时间不能早于开始时间。","PmAssignTaskEditPlugin_2","pmgt-pmpt-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 选择模板文件链接
     * @param hyperLinkClickEvent
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent){
        // Only the template column of the deliverable grid reacts; other links are ignored.
        String fieldName = hyperLinkClickEvent.getFieldName();
        if("templatefile".equals(fieldName)){
            PmPlanAchieveHelper.downLoadTemplateFile(this.getView(), "taskresultdocentry", "attachtype");
        }
    }

    /**计算相对时长逻辑*/
    protected void calAbsoluteTime(){
        // With no creating organisation a tip is shown and nothing is computed. With either date
        // empty the stored duration is left as it was.
        DynamicObject createOrg = (DynamicObject) this.getModel().getValue("createorg");
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        Date planStartTime = (Date) this.getModel().getValue("planstarttime");
        Date planEndTime = (Date) this.getModel().getValue("planendtime");
        if(createOrg == null){
            this.getView().showTipNotification(ResManager.loadKDString("请选择要创建的部门。","PmAssignTaskEditPlugin_0","pmgt-pmpt-formplugin", new Object[0]));
            return;
        }else{
            if (null != planStartTime && null != planEndTime) {
                BigDecimal absDuration ;
                // The project calendar, combined with the organisation, is preferred; without a
                // project the organisation calendar alone is used.
                if (project != null) {
                    absDuration = TaskUtil.getDaysBetweenTwoDate(project.getPkValue(), createOrg.getPkValue(), planStartTime, planEndTime,getAppId());
                } else {
                    absDuration = TaskUtil.getAbsDurationByOrgId(createOrg.getPkValue(), planStartTime, planEndTime,getAppId());
                }
                this.getModel().setValue("absoluteduration", absDuration);
            }
        }
    }

    /**设置时间控件范围*/
    protected void setDateEditRange(){
        // Both pickers get the same bounds: from the project-and-organisation calendar when both
        // are set, otherwise from the organisation calendar. With no organisation the existing
        // bounds are kept.
        DateEdit planStartTime = this.getControl("planstarttime");
        DateEdit planEndTime = this.getControl("planendtime");

        DynamicObject createOrg = (DynamicObject) this.getModel().getValue("createorg");
        DynamicObject project = this.getModel().getDataEntity().getDynamicObject("project");
        Date firstDay;
        Date endDay;
        if(project != null && createOrg != null){
            Object projectId = project.getPkValue();
            // The TaskUtil results are read through getTime, which turns them into Date values for
            // the pickers.
            firstDay = TaskUtil.getFirstDayByProAndOrg(projectId,createOrg.getPkValue(),getAppId()).getTime();
            endDay = TaskUtil.getEndDayByProjectAndOrg(projectId,createOrg.getPkValue(),getAppId()).getTime();
        }else if(createOrg!=null){
            firstDay = TaskUtil.getFirstDayByOrg(createOrg.getPkValue(),getAppId()).getTime();
            endDay = TaskUtil.getEndDayByOrg(createOrg.getPkValue(),getAppId()).getTime();
        }else{
            return;
        }
        planStartTime.setMinDate(firstDay);
        planStartTime.setMaxDate(endDay);
        planEndTime.setMinDate(firstDay);
        planEndTime.setMaxDate(endDay);
    }

    /**
     * Application key passed to every TaskUtil calendar lookup and to MetaDataUtil when resolving
     * the prompt form.
     */
    public String getAppId(){
        return "pmpt";
    }
}
