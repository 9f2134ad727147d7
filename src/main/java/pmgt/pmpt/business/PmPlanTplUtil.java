/*
 * Builds a plan's task rows from tasks picked in a plan template.
 */
package pmgt.pmpt.business;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;

import org.apache.commons.lang3.StringUtils;

public class PmPlanTplUtil {
    /** Columns a template task (plantpltask) and a plan task row share by name. */
    private static final String[] COPY_FIELDS = {"number", "name", "controllevel", "tasktype", "absoluteduration",
            "responsiblepost", "associatepost"};
    private static final String[] RESULT_FIELDS = {"resultname", "force", "frequency", "resultdescription", "attachtype",
            "templatefile"};

    /**
     * Appends one taskentity row per picked template task (returnData: a list whose Long elements are
     * plantpltask ids), in template tree order. Every row gets a new id; a task whose parent was
     * picked too hangs under that parent's new row (pid, level), other tasks become roots, and rows
     * with picked children are not leaves. The predecessor (pretaskid) is relinked to the new row of
     * that task when it was picked too, with its logical link and relative lag; otherwise the row has
     * none. Business types, the special type (spectype), related documents (relevantdoc, one
     * taskreferdocentry row per file) and result documents (taskresultdocdetail to
     * taskresultdocentry) are copied. Each new row is also stored as a task record (task entity of
     * the app, same id, the row's values of the fields both share plus the plan's project), so that
     * the rows can be looked up and referenced as tasks, e.g. as predecessors, before the plan is
     * saved.
     */
    public static void generateTaskListBySelectTask(Object returnData, IFormView view) {
        if (!(returnData instanceof Collection)) {
            return;
        }
        List<Long> ids = new ArrayList<>();
        for (Object obj : (Collection<?>) returnData) {
            if (obj instanceof Long) {
                ids.add((Long) obj);
            }
        }
        String appId = StringUtils.defaultIfBlank(view.getFormShowParameter().getAppId(), "pmpt");
        DynamicObject[] tplTasks = BusinessDataServiceHelper.load(MetaDataUtil.getEntityId(appId, "plantpltask"),
                "number,name,parent,level,isleaf,controllevel,spectype,tasktype,transactiontype,absoluteduration,pretaskid,logical,"
                        + "relativeduration,responsiblepost,associatepost,relevantdoc,taskseq,taskresultdocdetail",
                new QFilter[]{new QFilter("id", "in", ids)}, "taskseq asc");
        if (tplTasks.length == 0) {
            return;
        }
        IDataModel model = view.getModel();
        DynamicObjectCollection entries = model.getEntryEntity("taskentity");
        long[] newIds = ORM.create().genLongIds(entries.getDynamicObjectType(), tplTasks.length);
        Map<Long, Long> newIdMap = new HashMap<>(16);
        for (int i = 0; i < tplTasks.length; i++) {
            newIdMap.put(tplTasks[i].getLong("id"), newIds[i]);
        }
        // Children per picked parent (0 for roots), kept in taskseq order.
        Map<Long, List<DynamicObject>> children = new HashMap<>(16);
        for (DynamicObject tplTask : tplTasks) {
            DynamicObject parent = tplTask.getDynamicObject("parent");
            long parentId = parent != null && newIdMap.containsKey(parent.getLong("id")) ? parent.getLong("id") : 0L;
            children.computeIfAbsent(parentId, k -> new ArrayList<>()).add(tplTask);
        }
        Map<Long, DynamicObject> newRows = new LinkedHashMap<>(16);
        addRows(entries, children, 0L, 1, newIdMap, newRows);
        for (DynamicObject tplTask : tplTasks) {
            Long preTaskId = newIdMap.get(tplTask.getLong("pretaskid"));
            if (preTaskId != null) {
                // The predecessor is the task record of the new row (saved below), referenced by id.
                DynamicObject row = newRows.get(tplTask.getLong("id"));
                row.set("pretask", preTaskId);
                row.set("logical", tplTask.get("logical"));
                row.set("relativeduration", tplTask.get("relativeduration"));
            }
        }
        saveTaskRecords(MetaDataUtil.getEntityId(appId, "task"), newRows.values(), model.getValue("project"));
        model.updateEntryCache(entries);
        view.updateView("taskentity");
    }

    /**
     * Stores one task record per new row with the row's id: every field the task entity shares
     * with the row by name and kind is copied (multi-value fields row by row), and the project
     * comes from the plan when the row has none.
     */
    private static void saveTaskRecords(String taskEntity, Collection<DynamicObject> rows, Object project) {
        if (rows.isEmpty()) {
            return;
        }
        DynamicObjectType taskType = EntityMetadataCache.getDataEntityType(taskEntity);
        List<DynamicObject> tasks = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            DynamicObject task = new DynamicObject(taskType);
            DynamicObjectType rowType = row.getDynamicObjectType();
            for (IDataEntityProperty prop : taskType.getProperties()) {
                DynamicProperty taskProp = (DynamicProperty) prop;
                DynamicProperty rowProp = rowType.getProperty(taskProp.getName());
                if (rowProp == null || !rowProp.getKind().equals(taskProp.getKind()) || rowProp.isEntry()) {
                    continue;
                }
                if ("mulbasedata".equals(taskProp.getKind())) {
                    DynamicObjectCollection target = task.getDynamicObjectCollection(taskProp.getName());
                    for (DynamicObject item : row.getDynamicObjectCollection(rowProp.getName())) {
                        target.addNew().set("fbasedataid", item.get("fbasedataid"));
                    }
                } else if (taskProp.isBasedata()) {
                    // By id, so that a reference to a task saved here is not resolved too early.
                    task.set(taskProp.getName(), row.get(rowProp.getName() + "_id"));
                } else {
                    task.set(taskProp.getName(), row.get(rowProp.getName()));
                }
            }
            if (taskType.getProperty("project") != null && task.get("project") == null && project != null) {
                task.set("project", project);
            }
            tasks.add(task);
        }
        SaveServiceHelper.save(tasks.toArray(new DynamicObject[0]));
    }

    /** Adds the children of parentId depth first, so each row follows its parent. */
    private static void addRows(DynamicObjectCollection entries, Map<Long, List<DynamicObject>> children, long parentId, int level,
            Map<Long, Long> newIdMap, Map<Long, DynamicObject> newRows) {
        for (DynamicObject tplTask : children.getOrDefault(parentId, new ArrayList<>())) {
            long tplId = tplTask.getLong("id");
            DynamicObject row = entries.addNew();
            row.set("id", newIdMap.get(tplId));
            row.set("pid", parentId == 0L ? 0L : newIdMap.get(parentId));
            row.set("level", level);
            row.set("isleaf", !children.containsKey(tplId));
            for (String field : COPY_FIELDS) {
                row.set(field, tplTask.get(field));
            }
            row.set("specialtype", tplTask.get("spectype"));
            DynamicObjectCollection txCol = row.getDynamicObjectCollection("transactiontype");
            for (DynamicObject tx : tplTask.getDynamicObjectCollection("transactiontype")) {
                txCol.addNew().set("fbasedataid", tx.get("fbasedataid"));
            }
            DynamicObjectCollection referCol = row.getDynamicObjectCollection("taskreferdocentry");
            for (DynamicObject doc : tplTask.getDynamicObjectCollection("relevantdoc")) {
                DynamicObject file = doc.getDynamicObject("fbasedataid");
                DynamicObject refer = referCol.addNew();
                refer.set("description", file == null ? null : file.get("description"));
                refer.getDynamicObjectCollection("attachment").addNew().set("fbasedataid", file);
            }
            DynamicObjectCollection resultCol = row.getDynamicObjectCollection("taskresultdocentry");
            for (DynamicObject doc : tplTask.getDynamicObjectCollection("taskresultdocdetail")) {
                DynamicObject result = resultCol.addNew();
                for (String field : RESULT_FIELDS) {
                    result.set(field, doc.get(field));
                }
            }
            newRows.put(tplId, row);
            addRows(entries, children, tplId, level + 1, newIdMap, newRows);
        }
    }
}
