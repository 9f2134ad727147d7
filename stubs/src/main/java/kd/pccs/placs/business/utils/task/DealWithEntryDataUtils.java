// Stand-in for the planning base module's entry data helper: only the members this project calls.
package kd.pccs.placs.business.utils.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.MemoryStore;
import kd.pccs.placs.formplugin.base.PlacsPluginHelper;

/** Tree bookkeeping of task rows built outside the form (imports). */
public final class DealWithEntryDataUtils {
    private DealWithEntryDataUtils() {
    }

    /**
     * Recomputes the tree data of the rows in place. Rows without an id get a new one. When some row's pid names a
     * row of the collection, the pids stand and level, isleaf and isgroup follow from them. Otherwise the rows are
     * read as an outline by their level (missing or below 1 = level 1): a row's parent is the nearest earlier row one
     * level up, and a row whose level has no such row becomes a top row.
     */
    public static void updateEntryLevelData(DynamicObjectCollection rows) {
        if (rows == null || rows.isEmpty()) {
            return;
        }
        for (DynamicObject row : rows) {
            if (PlacsPluginHelper.pk(row.getPkValue()) == 0L) {
                row.set("id", MemoryStore.nextId());
            }
        }
        if (!hasLinkedPid(rows)) {
            List<DynamicObject> path = new ArrayList<>();
            for (DynamicObject row : rows) {
                int level = PlacsPluginHelper.has(row, "level") ? row.getInt("level") : 1;
                level = Math.max(1, Math.min(level, path.size() + 1));
                while (path.size() >= level) {
                    path.remove(path.size() - 1);
                }
                row.set("pid", path.isEmpty() ? 0L : path.get(path.size() - 1).getPkValue());
                path.add(row);
            }
        }
        TreeEntryUtils.refreshTree(rows);
    }

    private static boolean hasLinkedPid(List<DynamicObject> rows) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            ids.add(PlacsPluginHelper.pk(row.getPkValue()));
        }
        for (DynamicObject row : rows) {
            long pid = PlacsPluginHelper.has(row, "pid") ? PlacsPluginHelper.pk(row.get("pid")) : 0L;
            if (pid != 0L && ids.contains(pid)) {
                return true;
            }
        }
        return false;
    }
}
