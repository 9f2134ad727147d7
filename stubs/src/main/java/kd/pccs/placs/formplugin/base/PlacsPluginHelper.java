// Stand-in for the host platform's shared placs form plug-in helpers: only the members this project calls.
package kd.pccs.placs.formplugin.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;

/**
 * Small helpers shared by the placs plug-in bases: the application id of a view and the tree
 * bookkeeping (pid, level, isleaf) of tree entry rows.
 */
public final class PlacsPluginHelper {
    private PlacsPluginHelper() {
    }

    /**
     * The app id the form was opened with; without one, the prefix of the form's entity number
     * before the first underscore, so "pmpt_masterplan" gives "pmpt".
     */
    public static String appId(IFormView view) {
        String appId = view.getFormShowParameter().getAppId();
        if (appId != null && !appId.trim().isEmpty()) {
            return appId;
        }
        String entityId = view instanceof IListView ? ((IListView) view).getBillFormId() : view.getEntityId();
        if (entityId == null) {
            return null;
        }
        int pos = entityId.indexOf('_');
        return pos > 0 ? entityId.substring(0, pos) : entityId;
    }

    public static boolean has(DynamicObject obj, String prop) {
        return obj != null && obj.containsProperty(prop);
    }

    public static long pk(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk == null || pk.toString().trim().isEmpty()) {
            return 0L;
        }
        return Long.parseLong(pk.toString());
    }

    /**
     * Repairs the tree of rows in place: a pid that names no row becomes 0, each row's level is
     * its depth (roots are 1) and isleaf is true exactly when no row names it as parent.
     */
    public static void rebuildTree(List<DynamicObject> rows) {
        Map<Long, DynamicObject> byId = new HashMap<>();
        for (DynamicObject row : rows) {
            byId.put(pk(row.getPkValue()), row);
        }
        Set<Long> parents = new HashSet<>();
        for (DynamicObject row : rows) {
            long pid = pk(row.get("pid"));
            if (pid != 0 && !byId.containsKey(pid)) {
                row.set("pid", 0L);
                pid = 0;
            }
            if (pid != 0) {
                parents.add(pid);
            }
        }
        for (DynamicObject row : rows) {
            int level = 1;
            long pid = pk(row.get("pid"));
            Set<Long> seen = new HashSet<>();
            while (pid != 0 && seen.add(pid) && byId.containsKey(pid)) {
                level++;
                pid = pk(byId.get(pid).get("pid"));
            }
            if (has(row, "level")) {
                row.set("level", level);
            }
            if (has(row, "isleaf")) {
                row.set("isleaf", !parents.contains(pk(row.getPkValue())));
            }
        }
    }

    /** Indexes of the rows below index whose pid chain leads to the row at index, in row order. */
    public static List<Integer> descendants(List<DynamicObject> rows, int index) {
        List<Integer> result = new ArrayList<>();
        Set<Long> ids = new HashSet<>();
        ids.add(pk(rows.get(index).getPkValue()));
        for (int i = index + 1; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            if (ids.contains(pk(row.get("pid")))) {
                ids.add(pk(row.getPkValue()));
                result.add(i);
            }
        }
        return result;
    }
}
