// Stand-in for the host platform's org view service: only the members this project calls.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class OrgViewServiceHelper {
    private OrgViewServiceHelper() {
    }

    /** All orgs below the org in the view (any depth), without the org itself. */
    public static List<Long> getOVSubordinateOrgs(String viewNumber, long orgId) {
        List<Long> orgs = new ArrayList<>();
        orgs.add(orgId);
        return OrgTree.subordinates(viewNumber, orgs, false);
    }

    /** Tree data of the direct children: maps with id, name, parentid and isleaf ("1" when it has no children). */
    public static List<Map<String, String>> getOrgChildrenTreeData(String viewNumber, long orgId) {
        Map<Long, List<Long>> children = OrgTree.children(viewNumber);
        List<Map<String, String>> out = new ArrayList<>();
        for (Long child : children.getOrDefault(orgId, new ArrayList<>())) {
            Map<String, String> node = new HashMap<>();
            node.put("id", String.valueOf(child));
            node.put("name", OrgTree.orgName(child));
            node.put("parentid", String.valueOf(orgId));
            node.put("isleaf", children.getOrDefault(child, new ArrayList<>()).isEmpty() ? "1" : "0");
            out.add(node);
        }
        return out;
    }
}
