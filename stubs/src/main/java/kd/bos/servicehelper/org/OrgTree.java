// Stand-in helper (ours) for the host platform's org views: the org hierarchy read from the in-memory store.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StoreRefs;

/**
 * Data model: one row of entity "bos_org_structure" per org and view: view (basedata, entity "bos_org_viewschema"
 * with number / treetype), org (basedata bos_org), parent (basedata bos_org, empty for a root), isleaf, longnumber.
 * A view argument such as "15" (business unit view) or "01" (administrative view) matches the view's number,
 * treetype or id. Orgs are rows of "bos_org" (id, number, name, orgpattern).
 */
public final class OrgTree {
    public static final String STRUCTURE = "bos_org_structure";
    /** The administrative org view (departments, the user's dpt entries). */
    public static final String ADMIN_VIEW = "01";

    private OrgTree() {
    }

    public static boolean inView(DynamicObject row, String view) {
        if (view == null || view.isEmpty()) {
            return true;
        }
        String v = view.trim();
        return v.equals(StoreRefs.text(row, "view.number")) || v.equals(StoreRefs.text(row, "view.treetype"))
                || v.equals(String.valueOf(StoreRefs.id(row, "view")));
    }

    public static List<DynamicObject> structure(String view) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject row : StoreRefs.rows(STRUCTURE)) {
            if (inView(row, view)) {
                out.add(row);
            }
        }
        return out;
    }

    /** parent org id -> direct child org ids, in store order. */
    public static Map<Long, List<Long>> children(String view) {
        Map<Long, List<Long>> map = new LinkedHashMap<>();
        for (DynamicObject row : structure(view)) {
            long parent = StoreRefs.id(row, "parent");
            long org = StoreRefs.id(row, "org");
            if (parent != 0L && org != 0L) {
                List<Long> list = map.computeIfAbsent(parent, k -> new ArrayList<>());
                if (!list.contains(org)) {
                    list.add(org);
                }
            }
        }
        return map;
    }

    /** Parent of the org in the view, 0 for a root or an org not in the view. */
    public static long parentOf(String view, long org) {
        for (DynamicObject row : structure(view)) {
            if (StoreRefs.id(row, "org") == org) {
                return StoreRefs.id(row, "parent");
            }
        }
        return 0L;
    }

    /** All orgs below the given ones (any depth), the given ones first when includeSelf. */
    public static List<Long> subordinates(String view, Collection<Long> orgs, boolean includeSelf) {
        Map<Long, List<Long>> children = children(view);
        Set<Long> out = new LinkedHashSet<>();
        List<Long> queue = new ArrayList<>();
        if (orgs != null) {
            for (Long o : orgs) {
                if (o != null) {
                    queue.add(o);
                    if (includeSelf) {
                        out.add(o);
                    }
                }
            }
        }
        Set<Long> seen = new LinkedHashSet<>(queue);
        for (int i = 0; i < queue.size(); i++) {
            for (Long c : children.getOrDefault(queue.get(i), new ArrayList<>())) {
                out.add(c);
                if (seen.add(c)) {
                    queue.add(c);
                }
            }
        }
        return new ArrayList<>(out);
    }

    /** Every org of the view; when the store holds no structure for it, every stored bos_org. */
    public static List<Long> allOrgs(String view) {
        Set<Long> out = new LinkedHashSet<>();
        for (DynamicObject row : structure(view)) {
            long org = StoreRefs.id(row, "org");
            if (org != 0L) {
                out.add(org);
            }
        }
        if (out.isEmpty()) {
            for (DynamicObject org : StoreRefs.rows("bos_org")) {
                out.add(StoreRefs.toLong(org.getPkValue()));
            }
        }
        return new ArrayList<>(out);
    }

    public static String orgName(long org) {
        return StoreRefs.text(StoreRefs.find("bos_org", org), "name");
    }
}
