// Stand-in for the host platform's permitted-org result: only the members this project calls.
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

/** Orgs on which a user holds a permission item; hasAllOrgPerm() means every org (the list is then not needed). */
public class HasPermOrgResult {
    private final boolean allOrgPerm;
    private final List<Long> hasPermOrgs;

    public HasPermOrgResult(boolean allOrgPerm, List<Long> hasPermOrgs) {
        this.allOrgPerm = allOrgPerm;
        this.hasPermOrgs = hasPermOrgs == null ? new ArrayList<>() : hasPermOrgs;
    }

    public boolean hasAllOrgPerm() {
        return allOrgPerm;
    }

    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
