/*
 * Replaces a plan's tasks with tasks chosen from a plan template, through a chain of form
 * callbacks. beforeDoOperation validates the "generatefromtpl" operation and asks for
 * confirmation. confirmCallBack opens the template picker as a modal form. closedCallBack clears
 * the task entry, builds tasks from the returned selection, links predecessor tasks and fills
 * people by project role. addPersonByRole ends by invoking save with the "isSecond" custom
 * parameter set, and afterDoOperation reads that flag to hide the success message once before
 * resetting it.
 */
package kd.pmgt.pmpt.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.PlanGenerateTaskFromTplPlugin;

import pmgt.pmpt.business.PmPlanTplUtil;

/**
 * 自定义选择模板的重写
 */
public class PmPlanGenerateTaskFromTplPlugin extends PlanGenerateTaskFromTplPlugin {

    /**
     * Only the "generatefromtpl" operation is handled, and the parent's beforeDoOperation is not
     * called. Each check shows a tip and returns, so the confirmation appears only when all of
     * them pass: the plan is stored, a special plan has a master plan, and the project is set. For
     * entity ids other than the master plan and special plan, no confirmation is shown.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        this.getModel().getDataEntity(true).getDynamicObjectCollection("taskentity");
        if (!StringUtils.equals("generatefromtpl", operateKey)) {
            return;
        }
        String entityId = this.getView().getEntityId();
        // fromDatabase is false for a plan that has never been saved, so such a plan stops here.
        boolean fromDatabase = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
        if (!fromDatabase) {
            this.getView().showTipNotification(ResManager.loadKDString("请先保存计划。", "PmPlanGenerateTaskFromTplPlugin_0", "pmgt-pmpt-formplugin", new Object[0]));
            return;
        }
        if (StringUtils.equals(MetaDataUtil.getEntityId(this.getAppId(), "specialplan"), entityId)) {
            Object masterPlan = this.getModel().getValue("masterplan");
            if (masterPlan == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择主项计划。", "PmPlanGenerateTaskFromTplPlugin_1", "pmgt-pmpt-formplugin", new Object[0]));
                return;
            }
        }
        if (this.getModel().getValue("project") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择项目。", "PmPlanGenerateTaskFromTplPlugin_2", "pmgt-pmpt-formplugin", new Object[0]));
            return;
        }
        // The ConfirmCallBackListener key "generatefromtpl" is the id that confirmCallBack matches
        // when it routes the answer.
        if (StringUtils.equals(MetaDataUtil.getEntityId(this.getAppId(), "masterplan"), entityId) || StringUtils.equals(MetaDataUtil.getEntityId(this.getAppId(), "specialplan"), entityId)) {
           this.getView().showConfirm(ResManager.loadKDString("从模板生成将清除现有任务，是否继续？", "PmPlanGenerateTaskFromTplPlugin_3", "pmgt-pmpt-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("generatefromtpl", this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackID = e.getCallBackId();
        boolean isOK = Objects.equals(MessageBoxResult.Yes, e.getResult());
        if (Objects.equals(callBackID, "generatefromtpl") && isOK) {
            DynamicObject project = (DynamicObject)this.getModel().getValue("project");
            Map<String, Object> map = new HashMap(16);
            map.put("formId", this.getAppId() + "_plantemplatef7");
            map.put("projectId", project.getPkValue());
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
            showParameter.setCaption(ResManager.loadKDString("任务列表", "PmPlanGenerateTaskFromTplPlugin_4", "pmgt-pmpt-formplugin", new Object[0]));
            StyleCss css = new StyleCss();
            //动态设置选择模板页面的尺寸

            css.setHeight("530px");
            css.setWidth("1050px");
            // The picker opens as a modal form at a fixed size of 1050 by 530 pixels. The
            // CloseCallBack key sends the picker's return data to closedCallBack.
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.getOpenStyle().setInlineStyleCss(css);
            showParameter.setCloseCallBack(new CloseCallBack(this, "generatefromtpl"));
            this.getView().showForm(showParameter);
        }

    }

    /**
     * Return data of null means the picker closed without a choice, and the existing tasks stay as
     * they are. Otherwise the current task rows are deleted before new ones are generated, as the
     * confirmation warned. The predecessor step runs only when the return data is a List, and only
     * its Long elements are used as template task ids. The role-based people fill, and the save it
     * triggers, runs for any non-null return.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.equals("generatefromtpl", actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }

            this.getModel().deleteEntryData("taskentity");
            PmPlanTplUtil.generateTaskListBySelectTask(returnData, this.getView());

            if (returnData instanceof List) {
                List<?> selectedIds = (List) returnData;
                List<Long> taskIdList = new ArrayList<>();
                for (Object obj : selectedIds) {
                    if (obj instanceof Long) {
                        taskIdList.add((Long) obj);
                    }
                }

                this.updatePreTask(taskIdList);
            }

            // The task grid is expanded, and the two document entries are refreshed because the
            // generation may have changed them.
            EntryGrid entryGrid = this.getControl("taskentity");
            entryGrid.setCollapse(false);
            this.getView().updateView("taskreferdocentry");
            this.getView().updateView("taskresultdocentry");
            addPersonByRole();
        }
    }

    /**
     * Predecessors are matched by task number. First the selected template tasks are loaded and
     * mapped from their number to their predecessor's number. Then the plan's task rows are loaded
     * by id and mapped by number, and each row whose number appears in the first map gets its
     * predecessor set. For example, template task A (id 1) and template task B (pretaskid 1) give
     * {B→A}, so the row numbered B gets the task numbered A as pretask.
     */
    public void updatePreTask(List<Long> taskIdList) {
        QFilter taskIdFilter = new QFilter("id", "in", taskIdList);
        String appId = this.getView().getFormShowParameter().getAppId();
        DynamicObject[] planTplTaskListCol = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(appId, "plantpltask"),
                "number, name, status, creator, modifier, enable, createtime, modifytime, masterid, longnumber, level, fullname, isleaf, parent, controllevel, spectype, tasktype, "
                        + "transactiontype, absoluteduration, pretask, pretaskid, logical, relativeduration, responsiblepost, associatepost, relevantdoc, disable, taskseq,"
                        + "taskresultdocdetail.resultname,"
                        + "taskresultdocdetail.force,"
                        + "taskresultdocdetail.frequency,"
                        + "taskresultdocdetail.resultdescription,"
                        + "taskresultdocdetail.attachtype,"
                        + "taskresultdocdetail.templatefile",
                new QFilter[]{taskIdFilter}, "taskseq asc");
        Map<String, String> preTaskMap = new HashMap(16);
        for (DynamicObject tplTask : planTplTaskListCol) {
            // A pretaskid of 0 means the template task has no predecessor.
            if (tplTask.getLong("pretaskid") != 0L) {
                for (DynamicObject candidate : planTplTaskListCol) {
                    // Only predecessors that are also in the selected list are found. A
                    // predecessor outside the selection leaves that task without a pretask.
                    if (candidate.getPkValue().equals(tplTask.getLong("pretaskid"))) {
                        preTaskMap.put(tplTask.getString("number"), candidate.getString("number"));
                    }
                }
            }
        }

        DynamicObjectCollection taskEntries = this.getModel().getEntryEntity("taskentity");
        // The ids come from the rows just generated in the entry, and pmpt_task is loaded with
        // them so the pretask value is a full task object.
        Object[] taskIdArray = taskEntries.stream().map(dyn -> dyn.getLong("id")).toArray();
        DynamicObject[] taskList = BusinessDataServiceHelper.load(taskIdArray, EntityMetadataCache.getDataEntityType("pmpt_task"));
        Map<String, DynamicObject> taskMap = new HashMap(16);

        for (DynamicObject task : taskList) {
            // If two tasks share a number, the later one in the array replaces the earlier one in
            // the map.
            taskMap.put(task.getString("number"), task);
        }

        for(int i = 0; i < taskEntries.size(); ++i) {
            DynamicObject entity = taskEntries.get(i);
            String number = entity.getString("number");
            if (preTaskMap.containsKey(number)) {
                DynamicObject preTask = taskMap.get(preTaskMap.get(number));
                // A predecessor number with no loaded task is skipped, and that row's pretask is
                // left unset.
                if (preTask != null) {
                    this.getModel().setValue("pretask", preTask, i);
                }
            }
        }

    }

    /**
     * Current team members of the project (pmas_nowteam) are grouped by role pk. Each task row
     * without a related task then gets the first member of its responsible post's role as
     * responsible person. The members of its associate post's role become its cooperation persons.
     * An empty team assigns no one. In every case the method then refreshes the entry and invokes
     * save with "isSecond" set.
     */
    protected void addPersonByRole(){

        //获取生成好的项目任务分录
        DynamicObjectCollection importTasks = getModel().getEntryEntity("taskentity");
        //获取当前项目
        DynamicObject project = (DynamicObject) getModel().getValue("project");

        QFilter qFilter = new QFilter("project","=",project.getPkValue());
        DynamicObject[] projectTeam = BusinessDataServiceHelper.load("pmas_nowteam", "id,project,seqno,member,ischarge,role,telno,description",
                new QFilter[]{qFilter});
        // With no team members nothing is assigned, but the save that closedCallBack relies on to
        // persist the generated tasks still runs.
        //确定岗位对应的人员的Map
        Map<String,DynamicObjectCollection> roleMembersMap = new HashMap<>();
        // Team entries without a role are skipped. A role maps to its members in the order the
        // team rows were loaded, and that order decides which member is "first".
        Arrays.stream(projectTeam).forEach(teamMember -> {
            DynamicObject roleObj = teamMember.getDynamicObject("role");
            if(roleObj == null) return;
            String rolePk = roleObj.getPkValue().toString();
            if (!roleMembersMap.containsKey(rolePk)){
                roleMembersMap.computeIfAbsent(rolePk, roleId -> new DynamicObjectCollection());
            }
            roleMembersMap.get(rolePk).add(teamMember.getDynamicObject("member"));
        });
        //给Map赋值完毕，开始将映射拿取相应的人员信息
        int row = 0;
        ORM orm = ORM.create();
        for (DynamicObject task : importTasks) {

            //有关联任务的分录跳过
            if(task.getDynamicObject("relationtask")!=null){
                // row is still advanced for skipped tasks, so it stays equal to the entry index
                // passed to setValue.
                row++;
                continue;
            }


            DynamicObject responsiblePost = task.getDynamicObject("responsiblepost");
            DynamicObject associatePost = task.getDynamicObject("associatepost");

          if(responsiblePost !=null &&
                  roleMembersMap.containsKey(responsiblePost.getPkValue().toString())
                  ){
              // Only the first member of the role's collection becomes the responsible person,
              // even when the role has several members.
              getModel().setValue("responsibleperson",roleMembersMap.get(responsiblePost.getPkValue().toString()).get(0),row);
          }

         if(associatePost!=null
                 && roleMembersMap.containsKey(associatePost.getPkValue().toString())
                 ) {

            // A new multi-basedata collection is built, and it replaces any existing cooperation
            // persons. Each element gets a fresh pkid from the ORM id generator, the member object
            // in fbasedataid and its pk in fbasedataid_id.
            DynamicObjectCollection cooperationPersons = new DynamicObjectCollection();
            DynamicObjectType personType = task.getDynamicObjectCollection("multicooperationperson").getDynamicObjectType();
              roleMembersMap.get(associatePost.getPkValue().toString()).forEach(member->{
              DynamicObject newPerson = new DynamicObject(personType);
              newPerson.set("pkid",orm.genLongId(personType));
              newPerson.set("fbasedataid",member);
              newPerson.set("fbasedataid_id",member.getPkValue());
              cooperationPersons.add(newPerson);
           });
             getModel().setValue("multicooperationperson",cooperationPersons,row);
         }

         // row is advanced once per task, so it matches the index of the next entry row.
         row++;
        }
        //给分录更新
        getModel().updateEntryCache(importTasks);
        //View进行更新
        this.getView().updateView("taskentity");
        //标记为二次保存，保存成功后不显示提示
        this.getView().getFormShowParameter().setCustomParam("isSecond",true);
        //保存一次
        this.getView().invokeOperation("save");

    }

    /**
     * The flag is acted on only after a successful save. When "isSecond" is true, the save message
     * is hidden and the flag is set back to false, so the next save the user runs shows its
     * message again. The flag defaults to false when it is absent, and the cast assumes the stored
     * value is a Boolean.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {

        super.afterDoOperation(e);
        if(e.getOperateKey().equals("save") && e.getOperationResult().isSuccess()){
            Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            if(customParams != null){
                Object isSecond = customParams.getOrDefault("isSecond",false);
                if((Boolean) isSecond){
                    e.getOperationResult().setShowMessage(false);
                    customParams.put("isSecond",false);
                }
            }

        }
    }
}
