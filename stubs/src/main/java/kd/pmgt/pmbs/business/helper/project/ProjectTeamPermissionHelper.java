// Stand-in for the project-management base module's project team permission: only the members this project calls.
package kd.pmgt.pmbs.business.helper.project;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StoreRefs;

/**
 * Project teams are rows of "pmbs_projectteam": project (basedata bd_project), user (basedata bos_user). A project's
 * org is its creating org pmascreateorg.
 */
public final class ProjectTeamPermissionHelper {
    public static final String TEAM = "pmbs_projectteam";

    private ProjectTeamPermissionHelper() {
    }

    /**
     * Ids of bd_project rows matching the filter (null = all) that the user may see: with byOrg, those created by
     * one of the orgs; with teamPerm on, also those whose team holds the user.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Set<Long> loadHasPermProjects(QFilter projectFilter, boolean teamPerm, boolean byOrg, long userId,
            List orgIds, String appId, String formId) {
        Set<Long> orgs = new HashSet<>();
        if (orgIds != null) {
            for (Object o : (List<Object>) orgIds) {
                orgs.add(StoreRefs.toLong(o));
            }
        }
        Set<Long> teamProjects = teamPerm ? teamProjects(userId) : new HashSet<>();
        Set<Long> out = new LinkedHashSet<>();
        for (DynamicObject project : StoreRefs.rows("bd_project")) {
            if (projectFilter != null && !projectFilter.test(project)) {
                continue;
            }
            long id = StoreRefs.toLong(project.getPkValue());
            if ((byOrg && orgs.contains(StoreRefs.id(project, "pmascreateorg"))) || teamProjects.contains(id)) {
                out.add(id);
            }
        }
        return out;
    }

    public static Set<Long> teamProjects(long userId) {
        Set<Long> out = new HashSet<>();
        for (DynamicObject row : StoreRefs.rows(TEAM)) {
            if (StoreRefs.id(row, "user") == userId) {
                out.add(StoreRefs.id(row, "project"));
            }
        }
        return out;
    }

    public static Set<Long> teamMembers(long projectId) {
        Set<Long> out = new LinkedHashSet<>();
        for (DynamicObject row : StoreRefs.rows(TEAM)) {
            if (StoreRefs.id(row, "project") == projectId) {
                out.add(StoreRefs.id(row, "user"));
            }
        }
        return out;
    }
}
