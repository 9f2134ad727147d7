// Stand-in for the host platform's org unit service: only the members this project calls.
package kd.bos.servicehelper.org;

import java.util.List;

public final class OrgUnitServiceHelper {
    private OrgUnitServiceHelper() {
    }

    /** Every org of the view (e.g. "15"); see OrgTree for the data model. */
    public static List<Long> getAllOrg(String viewNumber) {
        return OrgTree.allOrgs(viewNumber);
    }

    /** All orgs below the given ones in the view, with the given ones when includeSelf. */
    public static List<Long> getAllSubordinateOrgs(long viewId, List<Long> orgIds, boolean includeSelf) {
        return OrgTree.subordinates(String.valueOf(viewId), orgIds, includeSelf);
    }
}
