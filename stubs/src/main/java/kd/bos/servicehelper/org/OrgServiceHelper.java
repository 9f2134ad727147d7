// Stand-in for the host platform's org service: only the members this project calls.
package kd.bos.servicehelper.org;

import java.util.List;

public final class OrgServiceHelper {
    private OrgServiceHelper() {
    }

    /** All orgs below the given ones in the administrative view ("01"), with the given ones when includeSelf. */
    public static List<Long> getAllSubordinateOrgs(List<Long> orgIds, boolean includeSelf) {
        return OrgTree.subordinates(OrgTree.ADMIN_VIEW, orgIds, includeSelf);
    }
}
