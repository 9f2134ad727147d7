// Stand-in for the planning base module's permission helper: only the members this project calls.
package kd.pccs.placs.common.utils.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.org.OrgTree;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** Org-level permission look-ups through the host's permission service. */
public final class PermServiceHelper {
    private PermServiceHelper() {
    }

    /**
     * Orgs of the org view (e.g. "15") on which the user may run the operation (e.g. "view") of the form: every org of
     * the view for a user whose grant covers all orgs, else the granted orgs that belong to the view, in grant order.
     */
    public static List<Long> getAllPermOrgsByOperate(String viewNumber, String userId, String appId, String entityNum,
                                                     String operate) {
        long uid = userId == null || userId.trim().isEmpty() ? 0L : Long.parseLong(userId.trim());
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(uid, appId, entityNum, operate);
        List<Long> viewOrgs = OrgTree.allOrgs(viewNumber);
        if (result.hasAllOrgPerm()) {
            return viewOrgs;
        }
        List<Long> orgs = new ArrayList<>();
        for (Long org : result.getHasPermOrgs()) {
            if (viewOrgs.contains(org) && !orgs.contains(org)) {
                orgs.add(org);
            }
        }
        return orgs;
    }
}
