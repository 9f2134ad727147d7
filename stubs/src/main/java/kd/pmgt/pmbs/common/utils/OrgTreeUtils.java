// Stand-in for the project-management base module's org tree utilities: only the members this project calls.
package kd.pmgt.pmbs.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.servicehelper.org.OrgTree;

public final class OrgTreeUtils {
    private OrgTreeUtils() {
    }

    /** Distinct parents of the orgs in the view (e.g. "01"), in input order; roots add nothing. */
    public static List<Long> getParentByOrgIds(List<Long> orgIds, String viewNumber) {
        List<Long> out = new ArrayList<>();
        if (orgIds == null) {
            return out;
        }
        for (Long org : orgIds) {
            long parent = org == null ? 0L : OrgTree.parentOf(viewNumber, org);
            if (parent != 0L && !out.contains(parent)) {
                out.add(parent);
            }
        }
        return out;
    }
}
