/*
 * Backs the edit form of a project plan template, whose task tree lives in the "taskentry" entry
 * and whose result documents live in the "taskresultdocdetail" sub-entry. Project stages come from
 * the control setting of the chosen project category (getProjectKindStage). They seed the task
 * rows when the category changes, are checked against the rows when the form binds, and are merged
 * back into the rows when the user asks for them. Tasks can also be imported from Excel, from
 * another template or from a project plan. Each import returns through a close callback that gives
 * the rows new ids, relinks parents and predecessors, copies their documents and collects one
 * error line per row it skips. Task numbers are kept unique as the user edits them, and submit is
 * blocked while an achievement task has no result documents.
 */
package kd.pmgt.pmpt.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pccs.placs.business.utils.task.PlanTemplateImpAndExpUtil;
import kd.pccs.placs.common.enums.StatusEnum;
import kd.pccs.placs.common.enums.TransactionTypeEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.PlanTemplateEditPlugin;
import kd.pmgt.pmpt.formplugin.planexec.PmPlanTemplateImpAndExpUtil;

import org.apache.commons.collections.CollectionUtils;

import pmgt.pmpt.business.PmPlanAchieveHelper;

/**
 * Adds project-stage handling, task imports, result-document checks and template-file download on
 * top of the inherited template editor, and listens for hyperlink clicks on its own sub-entry.
 */
public class PmPlanTemplateEditPlugin extends PlanTemplateEditPlugin implements HyperLinkClickListener {

    /**
     * Callback id that ties the Excel import dialog opened in importTaskOperation to its handling
     * in closedCallBack.
     */
    private static final String IMPORT_CLOSECALLBACK = "import_closecallback";
    private static final String DELETE_TASK_ENTRY = "deletetaskentry";
    /**
     * Callback id of the delete confirmation raised from beforeDoOperation; the deletion itself
     * does not run in that method.
     */
    private static final String DELETE_TASK_CONFIRM = "deletetaskconfirm";
    /**
     * Field name used both on task rows and on the category's stage entries, so a task row whose
     * value is set counts as a stage-bound task.
     */
    private static final String ENTRY_PROJECTSTAGE = "projectstage";
    /**
     * Header flag read in afterBindData; when it is true the rows are compared with the category
     * stages on every bind.
     */
    private static final String ISGETSTAGE = "isgetstage";
    /**
     * Callback id of the "synchronise stages?" prompt; confirmCallBack acts on it only when the
     * answer is Yes.
     */
    private static final String STAGE_CALLBACK = "stage_callback";
    // 监听事件
    @Override
    public void registerListener(EventObject e) {
        // The inherited listeners are registered first; the hyperlink listener below is what
        // routes clicks on the templatefile column to hyperLinkClick.
        super.registerListener(e);
        SubEntryGrid resultDocGrid = this.getControl("taskresultdocdetail");
        // 附件超链接
        resultDocGrid.addHyperClickListener(this);
    }

    /**
     * Keeps task numbers unique and fills result-document defaults; only the first change in the
     * change set is looked at.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        int rowIndex = valueSet[0].getRowIndex();
        Object newValue = valueSet[0].getNewValue();
        switch (propertyName) {
            case "tasknumber":
                // 校验任务编码
                if (newValue != null) {
                    // Scans every row and compares numbers ignoring case; the edited row is
                    // skipped through its index, so a row never clashes with itself.
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("taskentry");
                    int i = 0;
                    for (DynamicObject obj : entryEntity) {
                        // Example: row 3 is set to "T01" while row 1 holds "t01", so the message
                        // names rows 3 and 1 and row 3's number is cleared. The loop stops at the
                        // first clash.
                        if ((obj.get("tasknumber") != null) && obj.getString("tasknumber").equalsIgnoreCase((String) newValue) && rowIndex != i) {
                            //第%2$s行与第%3$s行的任务编码重复，任务编码均为“%1$s”。
                            String detail = String.format(ResManager.loadKDString("第%2$s行与第%3$s行的任务编码重复，任务编码均为“%1$s”。", "PmPlanTemplateEditPlugin_2", "pmgt-pmpt-formplugin", new Object[0]),
                                    newValue, (rowIndex + 1), (i + 1));
                            this.getView().showTipNotification(detail);
                            // Clearing the value raises this handler again with a null value, and
                            // the null check above ends that second pass at once.
                            this.getModel().setValue("tasknumber", null, rowIndex);
                            break;
                        }
                        i++;
                    }

                }
                break;
            case "attachtype":
                // The helper gets the current row index and the new attachment type, and uses them
                // to fill the templatefile and resultname columns of that result-document row.
                DynamicObject attachType = (DynamicObject) newValue;
                PmPlanAchieveHelper.setTemplateFile(this.getView(), rowIndex, "templatefile", attachType, "resultname", "taskresultdocdetail");
                break;
        }


    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    /**
     * After the inherited binding, compares the rows with the category stages when the isgetstage
     * flag is on.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        boolean isGetStage = (boolean) this.getModel().getValue(ISGETSTAGE);
        // With false, checkNewProjectStage never asks to synchronise; at most it shows a
        // notification.
        if(isGetStage){
            checkNewProjectStage(false);
        }
    }

    /**
     * Saves the previous category id before anything else, because
     * switchProjectKindConfirmCallBack restores it from the page cache when the user declines.
     */
    protected void projectKindChanged(PropertyChangedArgs e) {
        ChangeData[] valueSet = e.getChangeSet();
        DynamicObject oldProjectKind =(DynamicObject)valueSet[0].getOldValue();
        String oldProjectKindId = "";
        // An empty old value is cached as an empty string, so declining after a first choice sets
        // the category back to that empty id.
        if(null!=oldProjectKind){
            oldProjectKindId = oldProjectKind.getString("id");
        }
        this.getPageCache().put("oldProjectKindId", oldProjectKindId);
        int rowCount = this.getModel().getEntryRowCount("taskentry");
        // Rows already exist, so the user is asked first because setProStatusTask deletes all of
        // them; with no rows the stage rows are built at once.
        if (rowCount > 0) {
            //切换项目分类会清空模板内容，是否继续？
            this.getView().showConfirm(
                    ResManager.loadKDString("切换项目分类会清空模板内容，是否继续？", "PmPlanTemplateEditPlugin_18", "pmgt-pmpt-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("switchProjectKind"));
        } else {
            setProStatusTask();
        }
    }

    /**
     * Yes rebuilds the rows from the new category's stages. Any other answer puts back the
     * category id kept in the page cache by projectKindChanged.
     */
    protected void switchProjectKindConfirmCallBack(MessageBoxResult result) {
        if (MessageBoxResult.Yes.equals(result)) {
            setProStatusTask();
        } else {
            String oldProjectKindId = this.getPageCache().get("oldProjectKindId");
            // The restore sits between beginInit and endInit so the model treats it as
            // initialisation rather than a new change, and the confirm is not raised again;
            // updateView then shows the old value.
            this.getModel().beginInit();
            this.getModel().setValue("projectkind", oldProjectKindId);
            this.getModel().endInit();
            this.getView().updateView("projectkind");
        }
    }

    /**
     * Compares the names of the stage-bound task rows with the names of the stages in the category
     * setting. isGet is true for the explicit getprojectstage operation and false when the form
     * binds.
     */
    private void checkNewProjectStage(boolean isGet) {
        DynamicObject projectKind = (DynamicObject) getModel().getValue("projectkind");
        if (projectKind != null) {
            // 取获取的项目阶段
            DynamicObjectCollection stageEntry = getProjectKindStage();
            if(stageEntry!=null && !stageEntry.isEmpty()){
                DynamicObjectCollection taskEntries = this.getModel().getEntryEntity("taskentry");
                // Only rows with a project stage count; rows added by hand or imported without a
                // stage are left out of the comparison.
                Set<DynamicObject> taskStageSet = taskEntries.stream().filter(o -> o.getDynamicObject(ENTRY_PROJECTSTAGE)!=null).collect(Collectors.toSet());
                Set<String> taskNameSet = taskStageSet.stream().map(o -> o.getString("taskname")).collect(Collectors.toSet());
                Set<String> stageNameSet = stageEntry.stream().filter(o -> o.getDynamicObject(ENTRY_PROJECTSTAGE)!=null).map(o->o.getDynamicObject(ENTRY_PROJECTSTAGE).getString("name")).collect(Collectors.toSet());
                // Names found on one side only, gathered from both directions. Example: stages {A,
                // B} against stage-bound task names {A, C} give {C, B}, so the template counts as
                // out of date.
                Set<String> symmetricDifference = taskNameSet.stream().filter(element -> !stageNameSet.contains(element)).collect(Collectors.toSet());
                symmetricDifference.addAll(stageNameSet.stream().filter(element -> !taskNameSet.contains(element)).collect(Collectors.toSet()));
                // Up to date only when the counts match and no name differs. Stage entries whose
                // stage is empty are not counted, as the name set leaves them out.
                if(taskStageSet.size() == stageEntry.stream().filter(o -> o.getDynamicObject(ENTRY_PROJECTSTAGE)!=null).count() && symmetricDifference.size() <= 0){
                    this.getView().showSuccessNotification(ResManager.loadKDString("当前项目阶段任务已是最新。", "PmPlanTemplateEditPlugin_17","pmgt-pmpt-formplugin", new Object[0]));
                } else {
                    String billStatus = (String) this.getModel().getValue("status");
                    boolean validVersion = (Boolean) this.getModel().getValue("validversion");
                    Object prePlanTempId = this.getView().getFormShowParameter().getCustomParam("prePlanTempId");
                    // An explicit request asks whether to synchronise; a Yes reaches
                    // initNewProStage through confirmCallBack.
                    if (isGet) {
                        this.getView().showConfirm(
                                ResManager.loadKDString("当前模板中的任务项与项目分类管控设置的项目阶段不一致，是否需要同步更新？", "PmPlanTemplateEditPlugin_16", "pmgt-pmpt-formplugin", new Object[0]),
                                MessageBoxOptions.OKCancel, new ConfirmCallBackListener(STAGE_CALLBACK));
                    } else if ((prePlanTempId != null) || (validVersion && StatusEnum.CHECKED.getValue().equalsIgnoreCase(billStatus))) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前模板中的任务项与项目分类管控设置的项目阶段不一致，请调整模板，获取最新项目阶段。"
                                , "PmPlanTemplateEditPlugin_8", "pmgt-pmpt-formplugin", new Object[0]));
                    }
                }
            }
        }
    }

    /**
     * Handles the template operations by their operate key. Some run the work here, some only
     * cancel or validate, and some hand off to dialogs or to the inherited helpers.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // The current tree row is read before the key is checked, because upgrade and downgrade
        // need it to spot a stage-bound row.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("taskentry");
        DynamicObject currentRow = this.getModel().getEntryRowEntity("taskentry", rowIndex);
        if (StringUtils.equals("upgrade", operateKey)) {
            // Rows that came from a project stage keep their level, so the stage list stays flat;
            // the return leaves the operation itself uncancelled.
            if (currentRow.getDynamicObject(ENTRY_PROJECTSTAGE) != null) {
                this.getView().showTipNotification(ResManager.loadKDString("项目阶段带入的任务不能升降级", "PmPlanTemplateEditPlugin_9", "pmgt-pmpt-formplugin", new Object[0]));
                return;
            }
            // Order matters: the level changes first, then the leaf flags are worked out again,
            // then values are summed up to the new parents.
            upGrade();
            setIsLeaf();
            sumToParent();
        } else if (StringUtils.equals("downgrade", operateKey)) {
            if (currentRow.getDynamicObject(ENTRY_PROJECTSTAGE) != null) {
                this.getView().showTipNotification(ResManager.loadKDString("项目阶段带入的任务不能升降级", "PmPlanTemplateEditPlugin_9", "pmgt-pmpt-formplugin", new Object[0]));
                return;
            }
            downGrade();
            setIsLeaf();
            sumToParent();
        } else if (StringUtils.equals("insertplantpentry", operateKey)) {
            // Inserting a row in front of another is first checked by verifyTaskIsPre, which may
            // cancel args.
            verifyTaskIsPre(args);
        } else if (StringUtils.equals("inserttaskentry", operateKey)) {
            setEntryCurrentRowIsNotLeaf();
        } else if (StringUtils.equals("excelimport", operateKey)) {
            excelImport();
        } else if (StringUtils.equals("importprotask", operateKey)) {
            // Both imports go through importProTask with a source key; the results come back
            // through proPlanCloseCallBack and otherPlanCloseCallBack.
            importProTask("proplan");
        } else if (StringUtils.equals("importothertemp", operateKey)) {
            importProTask("othertpl");
        } else if (StringUtils.equals(DELETE_TASK_ENTRY, operateKey)) {
            TreeEntryGrid grid = this.getControl("taskentry");
            // The rows selected in the tree grid decide whether to confirm; no selection shows a
            // message and cancels.
            int[] selRows = grid.getSelectRows();
            if (null == selRows || selRows.length <= 0) {
                this.getView().showMessage(
                        ResManager.loadKDStringExt("请选择要删除的行。", "PmPlanTemplateEditPlugin_10", "pmgt-pmpt-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            this.getView().showConfirm(ResManager.loadKDString("确认删除？", "PmPlanTemplateEditPlugin_11", "pmgt-pmpt-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DELETE_TASK_CONFIRM));
            // Cancelled even after the confirmation is shown, so deletion happens only in reply to
            // the deletetaskconfirm callback and never through the operation itself.
            args.setCancel(true);
        } else if (StringUtils.equals("submit", operateKey)) {
            // Submit is stopped when an achievement task has no result documents;
            // checkExistResultDoc has already shown which row.
            if (!checkExistResultDoc()) {
                args.setCancel(true);
            }
        } else if (StringUtils.equals("getprojectstage", operateKey)) {
            checkNewProjectStage(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The inherited handler runs first for every callback id; this override only adds the
        // stage-synchronisation reply.
        super.confirmCallBack(messageBoxClosedEvent);
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if(StringUtils.equals(STAGE_CALLBACK, callBackId)){
            if (MessageBoxResult.Yes.equals(result)) {
                initNewProStage();
            }
        }
    }

    /**
     * Brings the stage-bound rows in line with the category stages, matching by primary key rather
     * than by name as checkNewProjectStage does.
     */
    protected void initNewProStage() {
        DynamicObjectCollection stageEntry = getProjectKindStage();
        if(stageEntry!=null && !stageEntry.isEmpty()){
            DynamicObjectCollection taskEntries = this.getModel().getEntryEntity("taskentry");
            Set<DynamicObject> taskStageSet = taskEntries.stream().filter(o -> o.getDynamicObject(ENTRY_PROJECTSTAGE)!=null).collect(Collectors.toSet());
            Set<Object> taskStageIds = taskStageSet.stream().map(o -> o.getDynamicObject(ENTRY_PROJECTSTAGE).getPkValue()).collect(Collectors.toSet());
            // Stage key mapped to stage object. Collectors.toMap rejects a duplicate key, so each
            // stage may appear only once in the setting.
            Map<Object, DynamicObject> kindStageMap = stageEntry.stream().filter(o -> o.getDynamicObject(ENTRY_PROJECTSTAGE)!=null).collect(Collectors.toMap(o -> o.getDynamicObject(ENTRY_PROJECTSTAGE).getPkValue(), o -> o.getDynamicObject(ENTRY_PROJECTSTAGE)));
            // First pass: a task whose stage is still in the setting takes the stage's current
            // name, which picks up stages renamed in the setting.
            for(DynamicObject taskEntry : taskEntries){
                DynamicObject projectStage = taskEntry.getDynamicObject(ENTRY_PROJECTSTAGE);
                if(projectStage!=null && kindStageMap.containsKey(projectStage.getPkValue())){
                    DynamicObject kindStage = kindStageMap.get(projectStage.getPkValue());
                    if(!taskEntry.getString("taskname").equals(kindStage.getString("name"))){
                        taskEntry.set("taskname", kindStage.getString("name"));
                    }
                }
            }
            Set<Object> kindStageIds = stageEntry.stream().filter(o -> o.getDynamicObject(ENTRY_PROJECTSTAGE)!=null).map(o->o.getDynamicObject(ENTRY_PROJECTSTAGE).getPkValue()).collect(Collectors.toSet());
            // Stage keys present on one side only. Example: setting {1, 2, 3} and task stages {1,
            // 4} give {4, 2, 3}.
            Set<Object> symmetricDifference = taskStageIds.stream().filter(element -> !kindStageIds.contains(element)).collect(Collectors.toSet());
            symmetricDifference.addAll(kindStageIds.stream().filter(element -> !taskStageIds.contains(element)).collect(Collectors.toSet()));
            if(symmetricDifference.size() > 0){
                // Both passes may run: stages missing from the rows get rows, then rows whose stage
                // left the setting are removed. In the example rows for stages 2 and 3 are added
                // and the row for stage 4 goes.
                if(kindStageIds.stream().anyMatch(element -> !taskStageIds.contains(element))){
                    ORM orm = ORM.create();
                    DynamicObjectType dt = taskEntries.getDynamicObjectType();
                    for(Object stageId : symmetricDifference){
                        // Keys that exist only on task rows are not in kindStageMap, so they yield
                        // null and are skipped; only stages missing from the rows get a new row.
                        DynamicObject projectStage = kindStageMap.get(stageId);
                        if(projectStage!=null && kindStageMap.containsKey(projectStage.getPkValue())){
                            // New rows are appended at the end with a fresh ORM id and take the
                            // stage's name and number as task name and number.
                            DynamicObject taskEntry = taskEntries.addNew();
                            taskEntry.set("id", orm.genLongId(dt));
                            taskEntry.set(ENTRY_PROJECTSTAGE, projectStage);
                            taskEntry.set("taskname", projectStage.getString("name"));
                            taskEntry.set("tasknumber", projectStage.getString("number"));
                        }
                    }
                    this.getView().showSuccessNotification(ResManager.loadKDString("获取项目分类最新的项目阶段任务成功。", "PmPlanTemplateEditPlugin_12","pmgt-pmpt-formplugin", new Object[0]));
                }
                if(taskStageIds.stream().anyMatch(element -> !kindStageIds.contains(element))){
                    // Removal pass: marks rows whose stage key is no longer in the setting.
                    Set<Object> removeIds = new HashSet<>();
                    for(DynamicObject task : taskEntries){
                        if(task.getDynamicObject(ENTRY_PROJECTSTAGE) != null && !kindStageIds.contains(task.getDynamicObject(ENTRY_PROJECTSTAGE).getPkValue())){
                            removeIds.add(task.getPkValue());
                        }
                        // A row whose pid is already marked is marked as well, so child tasks go
                        // with their stage row; this catches only descendants that come after
                        // their parent in collection order.
                        if(removeIds.contains(task.get("pid"))){
                            removeIds.add(task.getPkValue());
                        }
                    }
                    taskEntries.removeIf(o -> removeIds.contains(o.getPkValue()));
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除不一致的项目分类的项目阶段任务成功。", "PmPlanTemplateEditPlugin_13","pmgt-pmpt-formplugin", new Object[0]));
                }
            }
            // The rows were edited directly on the collection, so the entry cache and the grid are
            // refreshed, and beginInit/endInit bracket the refresh as initialisation.
            getModel().beginInit();
            getModel().updateEntryCache(taskEntries);
            this.getView().updateView("taskentry");
            getModel().endInit();
        }
    }

    /**
     * A new import/export helper bound to this view is created on every call.
     */
    protected PlanTemplateImpAndExpUtil getUtil() {
        return new PmPlanTemplateImpAndExpUtil(this.getView());
    }

    /**
     * Receives rows picked from another plan template: a HashMap with "entryRowList", whose rows
     * supply only the primary key and pid, and "billId", the source template.
     */
    protected void otherPlanCloseCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData instanceof HashMap) {
            HashMap<String, Object> resultMap = (HashMap) returnData;
            List<DynamicObject> entryRowList = (ArrayList<DynamicObject>)resultMap.get("entryRowList");
            Object billId = resultMap.get("billId");
            // The full source template is loaded so every copied value comes from its taskentry
            // rows, looked up by the picked row's key.
            DynamicObject planTpl = BusinessDataServiceHelper.loadSingle(billId, MetaDataUtil.getEntityId(this.getAppId(), "plantemplate"));
            Object otherPlanProjectKindId = planTpl.get("projectkind_id");
            Object thisPlanProjectKindId = this.getModel().getValue("projectkind_id");
            // The specialty type is copied only when both templates share the same project
            // category.
            boolean kindEqual = otherPlanProjectKindId.equals(thisPlanProjectKindId);
            DynamicObjectCollection planTplTaskEntryCol = planTpl.getDynamicObjectCollection("taskentry");
            Map<Object, DynamicObject> entryIdRowMap = new HashMap<>(16);
            for (DynamicObject dynamicObject : planTplTaskEntryCol) {
                entryIdRowMap.put(dynamicObject.getPkValue(), dynamicObject);
            }
            Map<Object, Object> entryIdMap = new HashMap<>(16);
            Set<Object> pidSet = new HashSet<>(16);
            ORM orm = ORM.create();
            DynamicObjectCollection taskEntryCol = this.getModel().getEntryEntity("taskentry");
            // Stage key mapped to seq for the rows already present; used to refuse a second row
            // for a stage and to name the existing row in the error. Duplicate stage keys in the
            // current rows make toMap throw.
            Map<Object, Integer> stageSeqMap = taskEntryCol.stream().filter(o -> o.getDynamicObject(ENTRY_PROJECTSTAGE) != null).collect(Collectors.toMap(o -> o.getDynamicObject(ENTRY_PROJECTSTAGE).getPkValue(), o -> o.getInt("seq")));
            DynamicObjectType taskEntryDt = taskEntryCol.getDynamicObjectType();
            // New ids for every picked row are generated in one batch before any filtering, so
            // parent and predecessor links can be remapped through entryIdMap.
            long[] newEntryIds = orm.genLongIds(taskEntryDt, entryRowList.size());
            int index = 0;
            for (DynamicObject entryRow : entryRowList) {
                Long newEntryId = newEntryIds[index++];
                entryIdMap.put(entryRow.getPkValue(), newEntryId);
            }

            for (DynamicObject entryRow : entryRowList) {
                // The new ids of every row that is some picked row's parent; those rows are later
                // marked non-leaf. A pid outside the selection maps to null, which makes that row
                // a root; so does a parent skipped below, as a skipped row leaves entryIdMap.
                pidSet.add(entryIdMap.get(entryRow.get("pid")));
            }
            // Task number mapped to 0-based row index among the current rows, so the error below
            // shows a 1-based row; example: a clash with index 4 reports row 5.
            Map<String, Integer> nowNumberMap = getEntryNumber(taskEntryCol);
            StringBuilder errorStr = new StringBuilder();
            for (DynamicObject entryRow : entryRowList) {
                DynamicObject entryRowEntity = entryIdRowMap.get(entryRow.getPkValue());
                String number = entryRowEntity.getString("tasknumber");
                if (number != null && nowNumberMap.containsKey(number)) {
                    errorStr.append(String.format(ResManager.loadKDString("第%s行的分录与导入的任务编码重复，请检查导入的任务。", "PmPlanTemplateEditPlugin_4", "pmgt-pmpt-formplugin", new Object[0]),
                            nowNumberMap.get(number) + 1));
                    errorStr.append("\n");
                    entryIdMap.remove(entryRow.getPkValue());
                    continue;
                }
                DynamicObject proStage = entryRowEntity.getDynamicObject(ENTRY_PROJECTSTAGE);
                if (proStage != null) {
                    if (stageSeqMap.containsKey(proStage.getPkValue())) {
                        errorStr.append(String.format(ResManager.loadKDString("第%s行的分录的项目阶段数据在分录中已存在", "PmPlanTemplateEditPlugin_14", "pmgt-pmpt-formplugin", new Object[0]),
                                stageSeqMap.get(proStage.getPkValue())));
                        errorStr.append("\n");
                        entryIdMap.remove(entryRow.getPkValue());
                        continue;
                    }
                }

                // A fresh row rather than a copy, so only the columns set below are carried over
                // and the ids come from the batch above.
                DynamicObject taskEntry = new DynamicObject(taskEntryDt);
                taskEntry.set("id", entryIdMap.get(entryRow.getPkValue()));
                taskEntry.set("pid", entryIdMap.get(entryRow.get("pid")));
                if (pidSet.contains(entryIdMap.get(entryRow.getPkValue()))) {
                    taskEntry.set("isleaf", "0");
                }

                taskEntry.set("taskname", entryRowEntity.get("taskname"));
                taskEntry.set("tasknumber", entryRowEntity.get("tasknumber"));
                taskEntry.set("controllevel", entryRowEntity.get("controllevel"));
                if(kindEqual){
                    taskEntry.set("spectype", entryRowEntity.get("spectype"));
                }
                taskEntry.set("tasktype", entryRowEntity.get("tasktype"));
                taskEntry.set("absoluteduration",entryRowEntity.get("absoluteduration"));
                taskEntry.set("logical",entryRowEntity.get("logical"));
                taskEntry.set("relativeduration",entryRowEntity.get("relativeduration"));
                taskEntry.set(ENTRY_PROJECTSTAGE,entryRowEntity.get(ENTRY_PROJECTSTAGE));


                // 业务类型
                DynamicObjectCollection oldCol = entryRowEntity.getDynamicObjectCollection("transactiontype");
                DynamicObjectCollection transactionTypeCol = taskEntry.getDynamicObjectCollection("transactiontype");
                DynamicObjectType type = transactionTypeCol.getDynamicObjectType();
                for (int i = 0; i < oldCol.size(); i++) {
                    DynamicObject tx = oldCol.get(i);
                    DynamicObject newTx = new DynamicObject(type);
                    newTx.set("fbasedataid", tx.get("fbasedataid"));
                    transactionTypeCol.add(newTx);
                }

                // A predecessor is relinked only when it was picked too and not skipped; otherwise
                // pretaskid and pretask stay empty.
                Object preTaskId = entryRowEntity.get("pretaskid");
                if (preTaskId != null) {
                    boolean containsPreTask = entryIdMap.containsKey(preTaskId);
                    if (containsPreTask) {
                        taskEntry.set("pretaskid", entryIdMap.get(preTaskId));
                        taskEntry.set("pretask", entryRowEntity.get("pretask"));
                    }
                }
                DynamicObjectCollection relevantDocCol = taskEntry.getDynamicObjectCollection("relevantdoc");
                DynamicObjectType relevantDocDt = relevantDocCol.getDynamicObjectType();
                DynamicObjectCollection taskReferDocCol = entryRowEntity.getDynamicObjectCollection("relevantdoc");
                // Each related document keeps only its file reference, wrapped in a new row of
                // this entry's type.
                for (DynamicObject taskReferDoc : taskReferDocCol) {
                    DynamicObject attFile = new DynamicObject(relevantDocDt);
                    DynamicObject relevantFile = taskReferDoc.getDynamicObject("fbasedataid");
                    attFile.set("fbasedataid", relevantFile);
                    relevantDocCol.add(attFile);
                }
                DynamicObjectCollection taskResultCol = entryRowEntity.getDynamicObjectCollection("taskresultdocdetail");
                DynamicObjectCollection thisTaskResultCol = taskEntry.getDynamicObjectCollection("taskresultdocdetail");
                DynamicObjectType thisTaskResultDt = thisTaskResultCol.getDynamicObjectType();
                // Result documents copy six columns, including attachtype and templatefile.
                for (DynamicObject taskResult : taskResultCol) {
                    DynamicObject thisTaskResult = new DynamicObject(thisTaskResultDt);
                    thisTaskResult.set("resultname", taskResult.get("resultname"));
                    thisTaskResult.set("force", taskResult.get("force"));
                    thisTaskResult.set("frequency", taskResult.get("frequency"));
                    thisTaskResult.set("resultdescription", taskResult.get("resultdescription"));
                    thisTaskResult.set("attachtype", taskResult.get("attachtype"));
                    thisTaskResult.set("templatefile", taskResult.get("templatefile"));
                    thisTaskResultCol.add(thisTaskResult);
                }
                // Rows are appended in the order they were picked, after the existing rows.
                taskEntryCol.add(taskEntry);
            }
            this.getModel().updateEntryCache(taskEntryCol);
            this.getView().updateView("taskentry");
            EntryGrid taskEntry = this.getControl("taskentry");
            taskEntry.setCollapse(false);
            // Only the first row's achievementnode value decides whether the resultdocap area is
            // shown.
            Object value = this.getModel().getValue("achievementnode", 0);
            if (value != null) {
                this.getView().setVisible((Boolean) value, new String[]{"resultdocap"});
            }
            // Skipped rows do not stop the import; all their messages are shown together once the
            // other rows are in.
            if (errorStr.length() > 0) {
                this.getView().showTipNotification(errorStr.toString());
            }
        }
    }


    /**
     * Receives tasks picked from a project plan; the keys in "entryRowList" are ids of task
     * records, which are loaded again to supply the copied values.
     */
    protected void proPlanCloseCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData instanceof HashMap) {
            HashMap<String, Object> resultMap = (HashMap) returnData;
            List<DynamicObject> entryRowList = (ArrayList<DynamicObject>)resultMap.get("entryRowList");
            Map<Object, Object> entryIdMap = new HashMap<>(16);
            Set<Object> pidSet = new HashSet<>(16);
            ORM orm = ORM.create();
            DynamicObjectCollection taskEntryCol = this.getModel().getEntryEntity("taskentry");
            DynamicObjectType taskEntryDt = taskEntryCol.getDynamicObjectType();
            // One new template row id per picked task, generated in one batch; entryIdMap maps the
            // task's key to it for pid and predecessor remapping, until the task is skipped.
            long[] newEntryIds = orm.genLongIds(taskEntryDt, entryRowList.size());
            int index = 0;
            for (DynamicObject entryRow : entryRowList) {
                Long newEntryId = newEntryIds[index++];
                entryIdMap.put(entryRow.getPkValue(), newEntryId);
            }

            for (DynamicObject entryRow : entryRowList) {
                pidSet.add(entryIdMap.get(entryRow.get("pid")));
            }
            // The task records are loaded for every picked key at once and then indexed by key for
            // the loop below.
            DynamicObject[] tasks = BusinessDataServiceHelper.load(entryIdMap.keySet().toArray(), MetaDataUtil.getDT(this.getAppId(), "task"));
            Map<Object, DynamicObject> taskMap = Arrays.stream(tasks).collect(Collectors.toMap(DataEntityBase::getPkValue, obj -> obj));
            Map<String, Integer> nowNumberMap = getEntryNumber(taskEntryCol);
            Map<Object, Integer> stageSeqMap = taskEntryCol.stream().filter(o -> o.getDynamicObject(ENTRY_PROJECTSTAGE) != null).collect(Collectors.toMap(o -> o.getDynamicObject(ENTRY_PROJECTSTAGE).getPkValue(), o -> o.getInt("seq")));
            StringBuilder errorStr = new StringBuilder();
            for (DynamicObject entryRow : entryRowList) {
                DynamicObject task = taskMap.get(entryRow.getPkValue());
                String number = task.getString("number");
                if (number != null && nowNumberMap.containsKey(number)) {
                    errorStr.append(String.format(ResManager.loadKDString("第%s行的分录与导入的任务编码重复，请检查导入的任务。", "PmPlanTemplateEditPlugin_4", "pmgt-pmpt-formplugin", new Object[0]),
                            nowNumberMap.get(number) + 1));
                    errorStr.append("\n");
                    entryIdMap.remove(entryRow.getPkValue());
                    continue;
                }
                // The stage comes through the task's projectstatus; a task with no status or no
                // stage is imported without a stage and is never checked for a clash.
                DynamicObject proStatus = task.getDynamicObject("projectstatus");
                if (proStatus != null) {
                    DynamicObject stage = proStatus.getDynamicObject(ENTRY_PROJECTSTAGE);
                    if (stage != null) {
                        if (stageSeqMap.containsKey(stage.getPkValue())) {
                            errorStr.append(String.format(ResManager.loadKDString("第%s行的分录的项目阶段数据在分录中已存在", "PmPlanTemplateEditPlugin_14", "pmgt-pmpt-formplugin", new Object[0]),
                                    stageSeqMap.get(stage.getPkValue())));
                            errorStr.append("\n");
                            entryIdMap.remove(entryRow.getPkValue());
                            continue;
                        }
                    }
                }


                DynamicObject taskEntry = new DynamicObject(taskEntryDt);
                taskEntry.set("id", entryIdMap.get(entryRow.getPkValue()));
                taskEntry.set("pid", entryIdMap.get(entryRow.get("pid")));
                if (pidSet.contains(entryIdMap.get(entryRow.getPkValue()))) {
                    taskEntry.set("isleaf", "0");
                }

                taskEntry.set("taskname", task.getString("name"));
                taskEntry.set("tasknumber", task.getString("number"));
                taskEntry.set("controllevel", task.get("controllevel"));
                // The task's majortype becomes the row's spectype whatever the project category.
                taskEntry.set("spectype", task.get("majortype"));
                taskEntry.set("tasktype", task.get("tasktype"));
                taskEntry.set("absoluteduration", task.get("absoluteduration"));
                taskEntry.set("logical", task.get("logical"));
                taskEntry.set("relativeduration", task.get("relativeduration"));
                if (proStatus != null) {
                    taskEntry.set(ENTRY_PROJECTSTAGE, proStatus.getDynamicObject(ENTRY_PROJECTSTAGE));
                }

                // 业务类型
                DynamicObjectCollection oldCol = task.getDynamicObjectCollection("transactiontype");
                DynamicObjectCollection transactionTypeCol = taskEntry.getDynamicObjectCollection("transactiontype");
                DynamicObjectType type = transactionTypeCol.getDynamicObjectType();
                for (int i = 0; i < oldCol.size(); i++) {
                    DynamicObject tx = oldCol.get(i);
                    DynamicObject newTx = new DynamicObject(type);
                    newTx.set("fbasedataid", tx.get("fbasedataid"));
                    transactionTypeCol.add(newTx);
                }
                DynamicObject preTask = task.getDynamicObject("pretask");
                if (preTask != null) {
                    boolean containsPreTask = entryIdMap.containsKey(preTask.getPkValue());
                    if (containsPreTask) {
                        taskEntry.set("pretaskid", entryIdMap.get(preTask.getPkValue()));
                        taskEntry.set("pretask", preTask.getString("name"));
                    }
                }

                DynamicObjectCollection relevantDocCol = taskEntry.getDynamicObjectCollection("relevantdoc");
                DynamicObjectType relevantDocDt = relevantDocCol.getDynamicObjectType();
                // Each file of a reference-document entry becomes one related-document row, and the
                // entry's description is written onto the file object.
                DynamicObjectCollection taskReferDocCol = task.getDynamicObjectCollection("taskreferdocentry");
                for (DynamicObject taskReferDoc : taskReferDocCol) {
                    DynamicObjectCollection referDocCol = taskReferDoc.getDynamicObjectCollection("attachment");
                    for (DynamicObject referFile : referDocCol) {
                        DynamicObject attFile = new DynamicObject(relevantDocDt);
                        DynamicObject relevantFile = referFile.getDynamicObject("fbasedataid");
                        relevantFile.set("description", taskReferDoc.getString("description"));
                        attFile.set("fbasedataid", relevantFile);
                        relevantDocCol.add(attFile);
                    }
                }
                DynamicObjectCollection taskResultCol = task.getDynamicObjectCollection("taskresultdocentry");
                DynamicObjectCollection thisTaskResultCol = taskEntry.getDynamicObjectCollection("taskresultdocdetail");
                DynamicObjectType thisTaskResultDt = thisTaskResultCol.getDynamicObjectType();
                // Only four result-document columns are copied here; attachtype and templatefile
                // are left empty.
                for (DynamicObject taskResult : taskResultCol) {
                    DynamicObject thisTaskResult = new DynamicObject(thisTaskResultDt);
                    thisTaskResult.set("resultname", taskResult.get("resultname"));
                    thisTaskResult.set("force", taskResult.get("force"));
                    thisTaskResult.set("frequency", taskResult.get("frequency"));
                    thisTaskResult.set("resultdescription", taskResult.get("resultdescription"));
                    thisTaskResultCol.add(thisTaskResult);
                }
                taskEntryCol.add(taskEntry);
            }
            this.getModel().updateEntryCache(taskEntryCol);
            this.getView().updateView("taskentry");
            EntryGrid taskEntry = this.getControl("taskentry");
            taskEntry.setCollapse(false);
            if (errorStr.length() > 0) {
                this.getView().showTipNotification(errorStr.toString());
            }
        }
    }

    /**
     * Task number mapped to 0-based row index. With a repeated number the later row's index wins,
     * and rows without a number all share the null key.
     */
    protected Map<String, Integer> getEntryNumber(DynamicObjectCollection taskEntryCol) {
        Map<String, Integer> nowNumberMap = new HashMap<>();
        int rowIndex = 0;
        for (DynamicObject obj : taskEntryCol) {
            nowNumberMap.put(obj.getString("tasknumber"), rowIndex);
            rowIndex++;
        }
        return nowNumberMap;
    }

    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        // Only the templatefile column starts a download; the helper resolves the file from the
        // current taskresultdocdetail row and its attachtype.
        if ("templatefile".equals(fieldName)) {
            PmPlanAchieveHelper.downLoadTemplateFile(this.getView(), "taskresultdocdetail", "attachtype");
        }
    }

    /**
     * Opens the entry import dialog modally; its result comes back to closedCallBack under
     * IMPORT_CLOSECALLBACK.
     */
    protected void importTaskOperation() {
        FormShowParameter importExcelFormParameter = new FormShowParameter();
        importExcelFormParameter.setFormId(MetaDataUtil.getEntityId(this.getAppId(), "entryimpdialog"));
        importExcelFormParameter.getOpenStyle().setShowType(ShowType.Modal);
        importExcelFormParameter.setCloseCallBack(new CloseCallBack(this, IMPORT_CLOSECALLBACK));
        this.getView().showForm(importExcelFormParameter);
    }

    /**
     * The import reply is handled before the inherited handler, and the inherited handler still
     * runs for every action id, including this one.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if (actionId.equals(IMPORT_CLOSECALLBACK)) {
            importTaskCloseCallBack(closedCallBackEvent);
        }
        super.closedCallBack(closedCallBackEvent);
    }

    /**
     * Takes the imported rows from the dialog, validates them, loads them into the entry, saves,
     * then fills each pretaskid from the predecessor name.
     */
    protected void importTaskCloseCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        if (StringUtils.isNotBlank(returnData)) {
            // 当前的行集合
            DynamicObjectCollection tasks = (DynamicObjectCollection) returnData;
            boolean hasInvalidResultDoc = false;
            // Refuses the whole import when a task has result documents but is not of the result
            // business type: it has exactly one type that is not RESULT, or it has no type
            // collection at all.
            for (DynamicObject task : tasks) {
                DynamicObjectCollection transactionType = task.getDynamicObjectCollection("transactiontype");
                if (null != transactionType) {
                    for (DynamicObject tx : transactionType) {
                        Long baseDataId = tx.getLong("fbasedataid_id");
                        // 业务类型
                        DynamicObject txType = BusinessDataServiceHelper.loadSingle(baseDataId, MetaDataUtil.getEntityId(this.getAppId(), "transactiontype"));
                        if (transactionType.size() < 2
                                && !Objects.equals(TransactionTypeEnum.RESULT.getValue(), txType.get("number"))
                                && task.getDynamicObjectCollection("taskresultdocdetail") != null
                                && task.getDynamicObjectCollection("taskresultdocdetail").size() > 0) {
                            hasInvalidResultDoc = true;
                        }
                    }
                } else if (transactionType == null && task.getDynamicObjectCollection("taskresultdocdetail") != null && task.getDynamicObjectCollection("taskresultdocdetail").size() > 0) {
                    hasInvalidResultDoc = true;
                }
            }
            if (hasInvalidResultDoc) {
                // Thrown before the model is touched, so a rejected import leaves the entry
                // unchanged.
                throw new KDBizException(ResManager.loadKDString("Excel中不能存在任务业务类型不为成果，但存在成果文档数据。", "PmPlanTemplateEditPlugin_5", "pmgt-pmpt-formplugin", new Object[0]));
            }
            // 更新缓存
            this.getModel().updateCache();
            this.getModel().updateEntryCache(tasks);
            // 刷新视图
            this.getView().updateView();
            // Save is invoked before predecessors are resolved, so a missing-predecessor error
            // below is raised after the save call.
            this.getView().invokeOperation("save");
            // 按前置任务名称回填前置任务id
            List<String> pretaskNameList = new ArrayList<>();
            // Row i of the returned collection is taken to be entry row i after updateEntryCache,
            // which is why setValue uses index i.
            for (int i = 0; i < tasks.size(); i++) {
                if (StringUtils.isNotBlank(tasks.get(i).getString("pretask"))) {
                    pretaskNameList.add(tasks.get(i).getString("pretask"));
                    for (DynamicObject candidate : tasks) {
                        // A predecessor matches by exact task name; if several tasks share the
                        // name each match is written in turn and the last wins. A match also
                        // removes one occurrence of the name from the pending list.
                        if ((tasks.get(i).get("pretask").equals(candidate.getString("taskname")))) {
                            this.getModel().setValue("pretaskid", candidate.get("id"), i);
                            pretaskNameList.remove(tasks.get(i).getString("pretask"));
                        }
                    }
                }
            }
            // Names still pending matched no task in the imported rows and are listed together in
            // one error.
            if (pretaskNameList.size() > 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("前置任务：%s 不存在，请修改。", "PmPlanTemplateEditPlugin_6", "pmgt-pmpt-formplugin", new Object[0]), pretaskNameList.toString()));
            }
            TreeEntryGrid entryTree = this.getView().getControl("taskentry");
            entryTree.setCollapse(false);
        }
    }

    /**
     * 校验是否成果节点未录入成果文档
     **/
    protected boolean checkExistResultDoc() {
        // An empty entry passes; otherwise the first achievement task with no result documents
        // stops the scan with a 1-based row number, so only one row is reported per attempt.
        DynamicObjectCollection tasks = this.getModel().getEntryEntity("taskentry");
        if (CollectionUtils.isEmpty(tasks)) {
            return true;
        }
        for (int i = 0; i < tasks.size(); i++) {
            DynamicObject task = tasks.get(i);
            if (isAchievementNode(task)) {
                DynamicObjectCollection resultDocCollection = task.getDynamicObjectCollection("taskresultdocdetail");
                if (CollectionUtils.isEmpty(resultDocCollection)) {
                    this.getView().showTipNotification(
                            String.format(ResManager.loadKDString("当前计划第%s行：业务类型包含“成果类型”，未录入对应的“成果明细”。", "PmPlanTemplateEditPlugin_15", "pmgt-pmpt-formplugin", new Object[0]),
                                    i + 1));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Deletes every task row and then adds one row per stage entry of the current category, in
     * setting order, with a fresh id and the stage's name and number.
     */
    protected void setProStatusTask() {
        this.getModel().deleteEntryData("taskentry");
        DynamicObjectCollection stageEntry = getProjectKindStage();
        // With no setting, or an empty one, the entry is left empty after the delete.
        if(stageEntry!=null && !stageEntry.isEmpty()){
            DynamicObjectCollection taskEntries = this.getModel().getEntryEntity("taskentry");
            getModel().beginInit();
            ORM orm = ORM.create();
            DynamicObjectType dt = taskEntries.getDynamicObjectType();
            for(DynamicObject entry : stageEntry){
                // Stage entries without a stage are skipped, so the row count can be lower than
                // the setting's entry count.
                if(entry.getDynamicObject(ENTRY_PROJECTSTAGE)!=null){
                    DynamicObject taskEntry = taskEntries.addNew();
                    taskEntry.set("id", orm.genLongId(dt));
                    taskEntry.set(ENTRY_PROJECTSTAGE, entry.getDynamicObject(ENTRY_PROJECTSTAGE));
                    taskEntry.set("taskname", entry.getDynamicObject(ENTRY_PROJECTSTAGE).getString("name"));
                    taskEntry.set("tasknumber", entry.getDynamicObject(ENTRY_PROJECTSTAGE).getString("number"));
                }
            }
            getModel().updateEntryCache(taskEntries);
            this.getView().updateView("taskentry");
            getModel().endInit();
        }
    }

    /**
     * Returns the stage entries of the category's control setting, or null when no category is set
     * or the category has no setting.
     */
    protected DynamicObjectCollection getProjectKindStage() {
        DynamicObject projectKind = (DynamicObject) getModel().getValue("projectkind");
        DynamicObjectCollection stageEntry = null;
        if (projectKind != null) {
            QFilter filter= new QFilter("projectkind", "=", projectKind.getPkValue());
            // Only the fields named here are loaded; when several settings match, the first one
            // returned is used.
            DynamicObject[] kindSettings = BusinessDataServiceHelper.load("pmbs_prokindctrlsetting", "projectstageentry,projectstage", new QFilter[]{filter});
            if (kindSettings.length > 0) { //项目分类有管控设置才获取项目阶段
                stageEntry = kindSettings[0].getDynamicObjectCollection("projectstageentry");
            }
        }
        return stageEntry;
    }
}
