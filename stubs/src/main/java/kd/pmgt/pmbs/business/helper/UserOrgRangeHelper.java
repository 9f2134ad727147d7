// Stand-in for the project-management base module's user org range helper: only the members this project calls.
package kd.pmgt.pmbs.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StoreRefs;
import kd.pmgt.pmbs.business.helper.project.ProjectTeamPermissionHelper;

/**
 * A user's org range (the orgs the user administers) is set by rows of "pmbs_userorgrange": user (basedata
 * bos_user), org (basedata bos_org). Without such rows the user's own departments are the range. The range always
 * includes the subordinates of those orgs in the administrative view.
 */
public final class UserOrgRangeHelper {
    public static final String ENTITY = "pmbs_userorgrange";

    private UserOrgRangeHelper() {
    }

    public static List<Long> getUserOrgRanges(long userId) {
        List<Long> roots = new ArrayList<>();
        for (DynamicObject row : StoreRefs.rows(ENTITY)) {
            long org = StoreRefs.id(row, "org");
            if (StoreRefs.id(row, "user") == userId && org != 0L && !roots.contains(org)) {
                roots.add(org);
            }
        }
        if (roots.isEmpty()) {
            roots = UserServiceHelper.getUserDepartment(userId, false);
        }
        return OrgServiceHelper.getAllSubordinateOrgs(roots, true);
    }

    /**
     * bos_user filter for person pickers: users with a post in the current user's org range, or on the team of the
     * project (projectId 0 = no project). null when neither applies, which leaves the picker unrestricted.
     */
    public static QFilter loadUserOrgRanges(long userId, long projectId) {
        List<Long> ranges = getUserOrgRanges(userId);
        Set<Long> members = projectId == 0L ? Set.of() : ProjectTeamPermissionHelper.teamMembers(projectId);
        QFilter filter = ranges.isEmpty() ? null : new QFilter("entryentity.dpt.id", "in", ranges);
        if (!members.isEmpty()) {
            QFilter team = new QFilter("id", "in", new ArrayList<>(members));
            filter = filter == null ? team : filter.or(team);
        }
        return filter;
    }
}
