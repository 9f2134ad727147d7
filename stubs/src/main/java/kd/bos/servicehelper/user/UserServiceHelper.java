// Stand-in for the host platform's user service: only the members this project calls.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StoreRefs;

/**
 * Users are rows of "bos_user"; their posts are rows of entry "entryentity" with dpt (basedata bos_org, a
 * department), isincharge (boolean, the user is in charge of it) and ispartjob (boolean, a part-time post).
 */
public final class UserServiceHelper {
    private UserServiceHelper() {
    }

    /** The user's departments; with onlyInCharge just those the user is in charge of. Unknown user: empty. */
    public static List<Long> getUserDepartment(long userId, boolean onlyInCharge) {
        List<Long> out = new ArrayList<>();
        for (DynamicObject post : StoreRefs.entry(StoreRefs.find("bos_user", userId), "entryentity")) {
            long dpt = StoreRefs.id(post, "dpt");
            if (dpt != 0L && (!onlyInCharge || StoreRefs.flag(post, "isincharge")) && !out.contains(dpt)) {
                out.add(dpt);
            }
        }
        return out;
    }

    /** Department of the user's main post (first post that is not part-time, else the first post); 0 if none. */
    public static long getUserMainOrgId(long userId) {
        long first = 0L;
        for (DynamicObject post : StoreRefs.entry(StoreRefs.find("bos_user", userId), "entryentity")) {
            long dpt = StoreRefs.id(post, "dpt");
            if (dpt == 0L) {
                continue;
            }
            if (!StoreRefs.flag(post, "ispartjob")) {
                return dpt;
            }
            if (first == 0L) {
                first = dpt;
            }
        }
        return first;
    }
}
