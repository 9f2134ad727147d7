// Stand-in for the host platform's permission service: only the members this project calls.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.org.OrgTree;
import kd.bos.util.StoreRefs;

/**
 * Permission data model (kept simple): bos_user carries the flags issuperuser and isadmin. Grants are rows of
 * entity "perm_userperm": user (basedata bos_user), org (basedata bos_org), entitynum (string form id, blank or
 * "*" = every form), permitem (string permission item id or operation key such as "view", blank or "*" = every
 * item), allorg (boolean, the grant covers every org) and includesub (boolean, also the org's subordinates in any
 * view). A super user holds every permission on every org.
 */
public final class PermissionServiceHelper {
    public static final String ENTITY = "perm_userperm";
    /** Permission item of the "view" operation. */
    public static final String VIEW_ITEM = "47150e89000000ac";

    private PermissionServiceHelper() {
    }

    public static boolean isSuperUser(long userId) {
        return StoreRefs.flag(StoreRefs.find("bos_user", userId), "issuperuser");
    }

    public static boolean isAdminUser(long userId) {
        return StoreRefs.flag(StoreRefs.find("bos_user", userId), "isadmin");
    }

    /** Permission item id of an operation key ("view"); an id is returned unchanged. */
    public static String permItemOf(String itemOrOperation) {
        String s = itemOrOperation == null ? "" : itemOrOperation.trim();
        return "view".equalsIgnoreCase(s) ? VIEW_ITEM : s;
    }

    /** Orgs on which the user holds the permission item on the form. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        if (isSuperUser(userId)) {
            return new HasPermOrgResult(true, OrgTree.allOrgs(null));
        }
        String item = permItemOf(permItemId);
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject row : StoreRefs.rows(ENTITY)) {
            if (StoreRefs.id(row, "user") != userId || !matches(StoreRefs.text(row, "entitynum"), entityNum)
                    || !matches(permItemOf(StoreRefs.text(row, "permitem")), item)) {
                continue;
            }
            if (StoreRefs.flag(row, "allorg")) {
                return new HasPermOrgResult(true, OrgTree.allOrgs(null));
            }
            long org = StoreRefs.id(row, "org");
            List<Long> granted = StoreRefs.flag(row, "includesub")
                    ? OrgTree.subordinates(null, Collections.singletonList(org), true) : Collections.singletonList(org);
            for (Long o : granted) {
                if (o != 0L && !orgs.contains(o)) {
                    orgs.add(o);
                }
            }
        }
        return new HasPermOrgResult(false, orgs);
    }

    private static boolean matches(String granted, String wanted) {
        return granted.isEmpty() || "*".equals(granted) || granted.equalsIgnoreCase(wanted == null ? "" : wanted.trim());
    }
}
