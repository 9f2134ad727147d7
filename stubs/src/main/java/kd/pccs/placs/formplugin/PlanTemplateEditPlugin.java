// Stand-in for the planning base module's plan template editor: only the members this project calls.
package kd.pccs.placs.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.pccs.placs.business.utils.task.PlanTemplateImpAndExpUtil;
import kd.pccs.placs.business.utils.task.TreeEntryUtils;
import kd.pccs.placs.common.enums.TransactionTypeEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.base.AbstractPlacsBillPlugin;
import kd.pccs.placs.formplugin.base.PlacsPluginHelper;

/**
 * Editor of a plan template whose tasks are the rows of the tree entry "taskentry" (pid / level / isleaf; a row's
 * predecessor is the row id in "pretaskid" and its name in "pretask"). It gives the tree helpers (upGrade,
 * downGrade, setIsLeaf, sumToParent), the deletion confirmed under "deletetaskconfirm", and the task pickers of
 * the imports: tasks of a project plan ("proplan") and of another template ("othertpl").
 */
public class PlanTemplateEditPlugin extends AbstractPlacsBillPlugin {
    protected static final String TASK_ENTRY = "taskentry";
    private static final String INSERT_PARENT = "insertParentId";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        int row = e.getChangeSet()[0].getRowIndex();
        if ("projectkind".equals(name)) {
            this.projectKindChanged(e);
        } else if ("transactiontype".equals(name) && row >= 0) {
            // A task of the result type is an achievement node and shows the result document panel.
            DynamicObject task = this.getModel().getEntryRowEntity(TASK_ENTRY, row);
            if (task.containsProperty("achievementnode")) {
                task.set("achievementnode", false);
            }
            boolean achievement = this.isAchievementNode(task);
            if (task.containsProperty("achievementnode")) {
                this.getModel().setValue("achievementnode", achievement, row);
            }
            this.getView().setVisible(achievement, "resultdocap");
        }
    }

    protected void projectKindChanged(PropertyChangedArgs e) {
    }

    protected void switchProjectKindConfirmCallBack(MessageBoxResult result) {
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        if ("switchProjectKind".equals(callBackId)) {
            this.switchProjectKindConfirmCallBack(e.getResult());
        } else if ("deletetaskconfirm".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(e.getResult())) {
                this.deleteSelectedTasks();
            }
        }
    }

    /** Deletes the selected rows with their children and clears the predecessor links to them. */
    private void deleteSelectedTasks() {
        DynamicObjectCollection rows = this.getModel().getEntryEntity(TASK_ENTRY);
        Set<Integer> indexes = new HashSet<>();
        for (int row : this.selectedRows()) {
            if (row >= 0 && row < rows.size()) {
                indexes.add(row);
                indexes.addAll(PlacsPluginHelper.descendants(rows, row));
            }
        }
        Set<Long> ids = new HashSet<>();
        for (int index : indexes) {
            ids.add(PlacsPluginHelper.pk(rows.get(index).getPkValue()));
        }
        for (DynamicObject row : rows) {
            if (ids.contains(PlacsPluginHelper.pk(row.get("pretaskid")))) {
                row.set("pretaskid", null);
                row.set("pretask", null);
            }
        }
        this.getModel().deleteEntryRows(TASK_ENTRY, indexes.stream().mapToInt(Integer::intValue).sorted().toArray());
        this.refreshTree();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // A row inserted by "inserttaskentry" becomes the last child of the row it was inserted at.
        String parentId = this.getPageCache().get(INSERT_PARENT);
        if ("inserttaskentry".equals(e.getOperateKey()) && parentId != null) {
            this.getPageCache().remove(INSERT_PARENT);
            DynamicObjectCollection rows = this.getModel().getEntryEntity(TASK_ENTRY);
            int newIndex = this.getModel().getEntryCurrentRowIndex(TASK_ENTRY);
            if (newIndex < 0 || newIndex >= rows.size() || rows.get(newIndex).getPkValue().toString().equals(parentId)) {
                return;
            }
            DynamicObject child = rows.remove(newIndex);
            int parentIndex = this.indexOf(rows, Long.parseLong(parentId));
            if (parentIndex < 0) {
                rows.add(newIndex, child);
                return;
            }
            List<Integer> branch = PlacsPluginHelper.descendants(rows, parentIndex);
            int insertAt = branch.isEmpty() ? parentIndex + 1 : branch.get(branch.size() - 1) + 1;
            child.set("pid", rows.get(parentIndex).getPkValue());
            rows.add(insertAt, child);
            this.getModel().setEntryCurrentRowIndex(TASK_ENTRY, insertAt);
            this.refreshTree();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if ("proplan".equals(actionId)) {
            this.proPlanCloseCallBack(e);
        } else if ("othertpl".equals(actionId)) {
            this.otherPlanCloseCallBack(e);
        }
    }

    // ------------------------------------------------------------------ tree

    protected void upGrade() {
        TreeEntryUtils.upgradeRow(this.getView(), this.getModel(), this.selectedRows(), this.getView().getEntityId(), this.getAppId());
    }

    protected void downGrade() {
        TreeEntryUtils.downgradeRow(this.getView(), this.getModel(), this.selectedRows(), this.getView().getEntityId(), this.getAppId());
    }

    /** isleaf of every row: true exactly when no row has it as parent. */
    protected void setIsLeaf() {
        DynamicObjectCollection rows = this.getModel().getEntryEntity(TASK_ENTRY);
        Set<Long> parents = new HashSet<>();
        for (DynamicObject row : rows) {
            parents.add(PlacsPluginHelper.pk(row.get("pid")));
        }
        for (DynamicObject row : rows) {
            row.set("isleaf", !parents.contains(PlacsPluginHelper.pk(row.getPkValue())));
        }
        this.getModel().updateEntryCache(rows);
        this.getView().updateView(TASK_ENTRY);
    }

    /** A parent's duration is the sum of its children's, worked out from the deepest rows up. */
    protected void sumToParent() {
        DynamicObjectCollection rows = this.getModel().getEntryEntity(TASK_ENTRY);
        for (int i = rows.size() - 1; i >= 0; i--) {
            DynamicObject row = rows.get(i);
            List<Integer> children = new ArrayList<>();
            long id = PlacsPluginHelper.pk(row.getPkValue());
            for (int j = i + 1; j < rows.size(); j++) {
                if (PlacsPluginHelper.pk(rows.get(j).get("pid")) == id) {
                    children.add(j);
                }
            }
            if (!children.isEmpty()) {
                BigDecimal sum = BigDecimal.ZERO;
                for (int j : children) {
                    BigDecimal d = rows.get(j).getBigDecimal("absoluteduration");
                    sum = d == null ? sum : sum.add(d);
                }
                row.set("absoluteduration", sum);
            }
        }
        this.getModel().updateEntryCache(rows);
        this.getView().updateView(TASK_ENTRY);
    }

    /** A row that is another row's predecessor cannot take a new row in front of it: the operation is cancelled. */
    protected void verifyTaskIsPre(BeforeDoOperationEventArgs args) {
        int index = this.getModel().getEntryCurrentRowIndex(TASK_ENTRY);
        if (index < 0) {
            return;
        }
        long id = PlacsPluginHelper.pk(this.getModel().getEntryRowEntity(TASK_ENTRY, index).getPkValue());
        for (DynamicObject row : this.getModel().getEntryEntity(TASK_ENTRY)) {
            if (PlacsPluginHelper.pk(row.get("pretaskid")) == id) {
                this.getView().showTipNotification(ResManager.loadKDString("当前任务是其他任务的前置任务，不能插入任务。",
                        "PlanTemplateEditPlugin_0", "pccs-placs-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }

    /** The current row gets a child (inserttaskentry), so it is no longer a leaf. */
    protected void setEntryCurrentRowIsNotLeaf() {
        int index = this.getModel().getEntryCurrentRowIndex(TASK_ENTRY);
        if (index < 0) {
            return;
        }
        this.getModel().setValue("isleaf", false, index);
        this.getPageCache().put(INSERT_PARENT, this.getModel().getEntryRowEntity(TASK_ENTRY, index).getPkValue().toString());
    }

    /** A task of the result transaction type (or flagged achievementnode) must carry result documents. */
    protected boolean isAchievementNode(DynamicObject task) {
        if (task.containsProperty("achievementnode") && task.getBoolean("achievementnode")) {
            return true;
        }
        DynamicObjectCollection types = task.containsProperty("transactiontype") ? task.getDynamicObjectCollection("transactiontype") : null;
        if (types == null) {
            return false;
        }
        for (DynamicObject item : types) {
            DynamicObject type = item.getDynamicObject("fbasedataid");
            if (type != null && TransactionTypeEnum.RESULT.getValue().equals(type.getString("number"))) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ imports

    protected PlanTemplateImpAndExpUtil getUtil() {
        return null;
    }

    /**
     * Excel import: the template's import util is put on the form's own custom parameter "impExpUtil" for the
     * import dialog, which importTaskOperation opens.
     */
    protected void excelImport() {
        this.getView().getFormShowParameter().setCustomParam("impExpUtil", this.getUtil());
        this.importTaskOperation();
    }

    protected void importTaskOperation() {
    }

    /**
     * Opens the task picker of the source ("proplan": tasks of a project plan, "othertpl": rows of another
     * template); it returns {"entryRowList": picked rows (id, pid), "billId": source bill} under the source key.
     */
    protected void importProTask(String source) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(MetaDataUtil.getEntityId(this.getAppId(), "proplan".equals(source) ? "importprotask" : "importothertemp"));
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("source", source);
        param.setCustomParam("currentId", this.getModel().getDataEntity().getPkValue());
        DynamicObject projectKind = (DynamicObject) this.getModel().getValue("projectkind");
        param.setCustomParam("projectkind", projectKind == null ? null : projectKind.getPkValue());
        param.setCloseCallBack(new CloseCallBack(this, source));
        this.getView().showForm(param);
    }

    protected void proPlanCloseCallBack(ClosedCallBackEvent e) {
    }

    protected void otherPlanCloseCallBack(ClosedCallBackEvent e) {
    }

    // ------------------------------------------------------------------ helpers

    private void refreshTree() {
        DynamicObjectCollection rows = this.getModel().getEntryEntity(TASK_ENTRY);
        TreeEntryUtils.refreshTree(rows);
        this.getModel().updateEntryCache(rows);
        this.getView().updateView(TASK_ENTRY);
    }

    private int[] selectedRows() {
        Object grid = this.getView().getControl(TASK_ENTRY);
        int[] rows = grid instanceof EntryGrid ? ((EntryGrid) grid).getSelectRows() : null;
        if (rows == null || rows.length == 0) {
            int current = this.getModel().getEntryCurrentRowIndex(TASK_ENTRY);
            rows = current < 0 ? new int[0] : new int[]{current};
        }
        return rows;
    }

    private int indexOf(List<DynamicObject> rows, long id) {
        for (int i = 0; i < rows.size(); i++) {
            if (PlacsPluginHelper.pk(rows.get(i).getPkValue()) == id) {
                return i;
            }
        }
        return -1;
    }
}
