package pmgt.pmpt.business;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds a plan's task rows from tasks picked in a plan template.
 */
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
     * taskresultdocentry) are copied.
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
        var model = view.getModel();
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
        Map<Long, DynamicObject> newRows = new HashMap<>(16);
        addRows(entries, children, 0L, 1, newIdMap, newRows);
        for (DynamicObject tplTask : tplTasks) {
            DynamicObject preRow = newRows.get(tplTask.getLong("pretaskid"));
            if (preRow != null) {
                DynamicObject row = newRows.get(tplTask.getLong("id"));
                row.set("pretask", preRow);
                row.set("logical", tplTask.get("logical"));
                row.set("relativeduration", tplTask.get("relativeduration"));
            }
        }
        model.updateEntryCache(entries);
        view.updateView("taskentity");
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
