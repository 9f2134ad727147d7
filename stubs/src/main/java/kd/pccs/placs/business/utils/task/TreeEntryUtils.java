// Stand-in for the planning base module's tree entry helper: only the members this project calls.
package kd.pccs.placs.business.utils.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.pccs.placs.formplugin.base.PlacsPluginHelper;

/**
 * Level changes of rows of a tree entry (rows with pid, level, isgroup / isleaf; a parent row comes before its
 * children, a row's children right after it). A downgraded row becomes the last child of its previous sibling; an
 * upgraded row becomes the next sibling of its parent and moves, with its children, behind the parent's branch.
 * Children always go with their row. Afterwards levels and group flags are recomputed and the grid refreshed.
 */
public final class TreeEntryUtils {
    private TreeEntryUtils() {
    }

    /** Downgrades the selected rows (a row inside another selected row's branch moves with it). */
    public static void downgradeRow(IFormView view, IDataModel model, int[] selRows, String entityId, String appId) {
        String entryKey = treeEntryKey(model, entityId);
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        List<Long> ids = selectedRoots(rows, selRows);
        boolean refused = false;
        for (Long id : ids) {
            int index = indexOf(rows, id);
            DynamicObject row = rows.get(index);
            long pid = PlacsPluginHelper.pk(row.get("pid"));
            DynamicObject previous = null;
            for (int i = index - 1; i >= 0; i--) {
                DynamicObject candidate = rows.get(i);
                if (PlacsPluginHelper.pk(candidate.getPkValue()) == pid) {
                    break;
                }
                if (PlacsPluginHelper.pk(candidate.get("pid")) == pid) {
                    previous = candidate;
                    break;
                }
            }
            if (previous == null) {
                refused = true;
                continue;
            }
            row.set("pid", previous.getPkValue());
        }
        if (refused) {
            view.showTipNotification(ResManager.loadKDString("同级的第一行不能降级。", "TreeEntryUtils_0",
                    "pccs-placs-business", new Object[0]));
        }
        finish(view, model, entryKey, rows, ids);
    }

    /** Upgrades the selected rows (a row inside another selected row's branch moves with it). */
    public static void upgradeRow(IFormView view, IDataModel model, int[] selRows, String entityId, String appId) {
        String entryKey = treeEntryKey(model, entityId);
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        List<Long> ids = selectedRoots(rows, selRows);
        boolean refused = false;
        // From the last row up, so that rows upgraded under the same parent keep their order.
        for (int k = ids.size() - 1; k >= 0; k--) {
            Long id = ids.get(k);
            int index = indexOf(rows, id);
            DynamicObject row = rows.get(index);
            long pid = PlacsPluginHelper.pk(row.get("pid"));
            int parentIndex = indexOf(rows, pid);
            if (pid == 0L || parentIndex < 0) {
                refused = true;
                continue;
            }
            DynamicObject parent = rows.get(parentIndex);
            List<DynamicObject> block = new ArrayList<>();
            block.add(row);
            for (int i : PlacsPluginHelper.descendants(rows, index)) {
                block.add(rows.get(i));
            }
            rows.removeAll(block);
            List<Integer> parentBranch = PlacsPluginHelper.descendants(rows, parentIndex);
            int insertAt = parentBranch.isEmpty() ? parentIndex + 1 : parentBranch.get(parentBranch.size() - 1) + 1;
            row.set("pid", parent.get("pid"));
            rows.addAll(insertAt, block);
        }
        if (refused) {
            view.showTipNotification(ResManager.loadKDString("第一级的行不能升级。", "TreeEntryUtils_1",
                    "pccs-placs-business", new Object[0]));
        }
        finish(view, model, entryKey, rows, ids);
    }

    /** Recomputes level, isleaf and isgroup of every row from the pids, and seq from the order. */
    public static void refreshTree(List<DynamicObject> rows) {
        PlacsPluginHelper.rebuildTree(rows);
        Set<Long> parents = new HashSet<>();
        for (DynamicObject row : rows) {
            parents.add(PlacsPluginHelper.pk(row.get("pid")));
        }
        int seq = 1;
        for (DynamicObject row : rows) {
            if (PlacsPluginHelper.has(row, "isgroup")) {
                row.set("isgroup", parents.contains(PlacsPluginHelper.pk(row.getPkValue())));
            }
            if (PlacsPluginHelper.has(row, "seq")) {
                row.set("seq", seq);
            }
            seq++;
        }
    }

    /** Key of the tree entry of the model's entity (else of the entity's metadata). */
    public static String treeEntryKey(IDataModel model, String entityId) {
        String key = treeEntryKey(model.getDataEntityType());
        if (key == null && entityId != null) {
            key = treeEntryKey(EntityMetadataCache.getDataEntityType(entityId));
        }
        if (key == null) {
            throw new IllegalStateException("No tree entry on " + entityId);
        }
        return key;
    }

    private static String treeEntryKey(DynamicObjectType type) {
        if (type == null) {
            return null;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (dp.isEntry() && dp.getItemType() != null && dp.getItemType().isTree()) {
                return dp.getName();
            }
        }
        return null;
    }

    private static void finish(IFormView view, IDataModel model, String entryKey, DynamicObjectCollection rows,
                               List<Long> ids) {
        refreshTree(rows);
        model.updateEntryCache(rows);
        view.updateView(entryKey);
        List<Integer> selected = new ArrayList<>();
        for (Long id : ids) {
            int i = indexOf(rows, id);
            if (i >= 0) {
                selected.add(i);
            }
        }
        Object control = view.getControl(entryKey);
        if (!selected.isEmpty() && control instanceof EntryGrid) {
            ((EntryGrid) control).selectRows(selected.stream().mapToInt(Integer::intValue).toArray(), selected.get(0));
        }
    }

    /** Ids of the selected rows in row order, leaving out rows inside the branch of another selected row. */
    private static List<Long> selectedRoots(List<DynamicObject> rows, int[] selRows) {
        int[] sorted = selRows == null ? new int[0] : selRows.clone();
        Arrays.sort(sorted);
        Set<Integer> covered = new HashSet<>();
        List<Long> ids = new ArrayList<>();
        for (int index : sorted) {
            if (index < 0 || index >= rows.size() || covered.contains(index)) {
                continue;
            }
            ids.add(PlacsPluginHelper.pk(rows.get(index).getPkValue()));
            covered.add(index);
            covered.addAll(PlacsPluginHelper.descendants(rows, index));
        }
        return ids;
    }

    private static int indexOf(List<DynamicObject> rows, long id) {
        if (id == 0L) {
            return -1;
        }
        for (int i = 0; i < rows.size(); i++) {
            if (PlacsPluginHelper.pk(rows.get(i).getPkValue()) == id) {
                return i;
            }
        }
        return -1;
    }
}
