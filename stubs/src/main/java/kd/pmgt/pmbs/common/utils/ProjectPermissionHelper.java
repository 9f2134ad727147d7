// Stand-in for the project-management base module's project permission helper: only the members this project calls.
package kd.pmgt.pmbs.common.utils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgTree;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StoreRefs;
import kd.pmgt.pmbs.business.helper.project.ProjectF7FilterHelper;
import kd.pmgt.pmbs.business.helper.project.ProjectPermFilterHelper;
import kd.pmgt.pmbs.business.helper.project.ProjectTeamPermissionHelper;

/**
 * Org and project permissions on top of PermissionServiceHelper (see there for the grant rows). Org patterns are
 * the "orgpattern" field of bos_org (id or text); org parameters come from SysParamHelper; the departments where a
 * user holds a special title are the dpt of the user's bos_user.entryentity rows with specialtitle = true.
 */
public final class ProjectPermissionHelper {
    private ProjectPermissionHelper() {
    }

    /** Orgs of the view (e.g. "15") where the user holds the permission item on the form; all of them for an all-org grant. */
    public static List<Long> getAllPermOrgsByPermItem(String viewNumber, String userId, String appId, String entityId,
            String permItemId) {
        HasPermOrgResult r = PermissionServiceHelper.getAllPermOrgs(Long.parseLong(userId), appId, entityId, permItemId);
        return r.hasAllOrgPerm() ? OrgTree.allOrgs(viewNumber) : new ArrayList<>(r.getHasPermOrgs());
    }

    /** Orgs where the user may run the operation (e.g. "view") on the form. */
    public static List<Long> getAllPermOrgs(String userId, String appId, String formId, String operation) {
        return getAllPermOrgsByPermItem(null, userId, appId, formId, PermissionServiceHelper.permItemOf(operation));
    }

    /**
     * Projects the current user may see through the orgs (creating org pmascreateorg) or, with team permission on,
     * through the project team. onlyAvailable keeps enabled, checked projects; extra narrows further (may be null).
     */
    public static DynamicObject[] getPermProjectByStatus(List<Long> orgs, boolean onlyAvailable, String entityId,
            String operation, QFilter extra) {
        Set<Long> ids = ProjectTeamPermissionHelper.loadHasPermProjects(onlyAvailable ? ProjectF7FilterHelper.getProjectQFilter() : null,
                ProjectPermFilterHelper.getTeamPermSysParam(), true, RequestContext.get().getCurrUserId(), orgs, null, entityId);
        QFilter idFilter = new QFilter("id", "in", ids);
        return BusinessDataServiceHelper.load("bd_project", "id,number,name,pmascreateorg",
                extra == null ? new QFilter[]{idFilter} : new QFilter[]{idFilter, extra});
    }

    /** Value of the org's parameter (e.g. "orgseparate" holds the org pattern used below); "" when not set. */
    public static String getPatternIdByParam(long orgId, String paramKey) {
        return SysParamHelper.get(orgId, paramKey);
    }

    /** The orgs and all their subordinates in the view; with a pattern only those whose orgpattern matches it. */
    public static List<Long> getAllSubOrgUnitsByPattern(String pattern, List<Long> orgIds, String viewNumber) {
        List<Long> out = new ArrayList<>();
        for (Long org : OrgTree.subordinates(viewNumber, orgIds, true)) {
            if (pattern == null || pattern.trim().isEmpty()) {
                out.add(org);
                continue;
            }
            DynamicObject row = StoreRefs.find("bos_org", org);
            if (row != null && (pattern.trim().equals(String.valueOf(StoreRefs.id(row, "orgpattern")))
                    || pattern.trim().equals(StoreRefs.text(row, "orgpattern")))) {
                out.add(org);
            }
        }
        return out;
    }

    /** Departments where the user holds a special title (entry rows with specialtitle = true). */
    public static Set<Long> getOrgListByProperMission(String userId) {
        Set<Long> out = new LinkedHashSet<>();
        DynamicObject user = StoreRefs.find("bos_user", StoreRefs.toLong(userId));
        for (DynamicObject post : StoreRefs.entry(user, "entryentity")) {
            long dpt = StoreRefs.id(post, "dpt");
            if (dpt != 0L && StoreRefs.flag(post, "specialtitle")) {
                out.add(dpt);
            }
        }
        return out;
    }
}
