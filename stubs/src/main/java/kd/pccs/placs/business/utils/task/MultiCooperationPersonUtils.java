// Stand-in for the planning base module's batch person helper: only the members this project calls.
package kd.pccs.placs.business.utils.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QueryEngine;

/**
 * Applies the answer of the batch-modify dialog to the task rows. The answer maps task row field names to new
 * values (a basedata field takes an id or object, a multi-basedata field such as multicooperationperson or
 * multicooperationdept a list / array / comma-separated text of ids, which replaces the row's set). The optional
 * entry "rows" lists the row indexes to change; without it the rows selected in the task grid change.
 */
public final class MultiCooperationPersonUtils {
    public static final String ROWS = "rows";

    private MultiCooperationPersonUtils() {
    }

    public static void dealBatchModifyPersons(IFormView view, Map<String, Object> dataMap) {
        if (dataMap == null || dataMap.isEmpty()) {
            return;
        }
        IDataModel model = view.getModel();
        String entryKey = TreeEntryUtils.treeEntryKey(model, view.getEntityId());
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        DynamicObjectType rowType = rows.getDynamicObjectType();
        if (rowType == null && !rows.isEmpty()) {
            rowType = rows.get(0).getDynamicObjectType();
        }
        if (rowType == null) {
            return;
        }
        boolean collectionChanged = false;
        for (int index : targetRows(view, entryKey, dataMap.get(ROWS), rows.size())) {
            for (Map.Entry<String, Object> e : dataMap.entrySet()) {
                DynamicProperty p = rowType.getProperty(e.getKey());
                if (p == null || ROWS.equals(e.getKey())) {
                    continue;
                }
                if ("mulbasedata".equals(p.getKind())) {
                    DynamicObject row = rows.get(index);
                    DynamicObjectCollection col = row.getDynamicObjectCollection(p.getName());
                    col.clear();
                    for (Object id : ids(e.getValue())) {
                        DynamicObject item = new DynamicObject(p.getItemType());
                        item.set("fbasedataid", id);
                        col.add(item);
                    }
                    collectionChanged = true;
                } else {
                    model.setValue(p.getName(), e.getValue(), index);
                }
            }
        }
        if (collectionChanged) {
            model.updateEntryCache(rows);
        }
        view.updateView(entryKey);
    }

    private static List<Integer> targetRows(IFormView view, String entryKey, Object given, int size) {
        List<Integer> out = new ArrayList<>();
        if (given != null) {
            for (Object o : ids(given)) {
                int i = Integer.parseInt(o.toString());
                if (i >= 0 && i < size && !out.contains(i)) {
                    out.add(i);
                }
            }
            return out;
        }
        Object control = view.getControl(entryKey);
        if (control instanceof EntryGrid) {
            for (int i : ((EntryGrid) control).getSelectRows()) {
                if (i >= 0 && i < size && !out.contains(i)) {
                    out.add(i);
                }
            }
        }
        return out;
    }

    /** The values of a list, array or comma-separated text (basedata objects as their ids); blanks dropped. */
    private static List<Object> ids(Object value) {
        List<Object> out = new ArrayList<>();
        if (value == null) {
            return out;
        }
        Collection<?> items;
        if (value instanceof Collection) {
            items = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            items = java.util.Arrays.asList((Object[]) value);
        } else if (value instanceof int[]) {
            List<Object> list = new ArrayList<>();
            for (int i : (int[]) value) {
                list.add(i);
            }
            items = list;
        } else {
            items = java.util.Arrays.asList(value.toString().split(","));
        }
        for (Object o : items) {
            Object v = QueryEngine.plain(o);
            if (v != null && !v.toString().trim().isEmpty()) {
                out.add(v instanceof String ? ((String) v).trim() : v);
            }
        }
        return out;
    }
}
