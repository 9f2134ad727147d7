// Stand-in for the project-management base module's project permission filters: only the members this project calls.
package kd.pmgt.pmbs.business.helper.project;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.list.IListView;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;
import kd.pmgt.pmbs.common.utils.SysParamHelper;

public final class ProjectPermFilterHelper {
    /** Parameter (SysParamHelper) that switches project-team permission on: "1"/"true". */
    public static final String TEAM_PERM_PARAM = "teamperm";

    private ProjectPermFilterHelper() {
    }

    /** Org field of the form: pmascreateorg on bd_project, project.pmascreateorg on forms with a project, else org. */
    public static String getOrgKey(String formId) {
        if ("bd_project".equals(formId)) {
            return "pmascreateorg";
        }
        MainEntityType type = formId == null ? null : EntityMetadataCache.getDataEntityType(formId);
        return type != null && type.getProperty("project") != null ? "project.pmascreateorg" : "org";
    }

    public static String getOrgFilterKey(String formId) {
        return getOrgKey(formId) + ".id";
    }

    /** Whether project-team permission is on for the current org. */
    public static boolean getTeamPermSysParam() {
        return SysParamHelper.isOn(RequestContext.get().getOrgId(), TEAM_PERM_PARAM);
    }

    /** orgFilterKey -> orgs where the current user may view the list's bill form. */
    public static Map<String, Set<Long>> getHasPermOrgMap(IListView view, String orgKey, String orgFilterKey) {
        Map<String, Set<Long>> map = new HashMap<>();
        map.put(orgFilterKey, new LinkedHashSet<>(ProjectPermissionHelper.getAllPermOrgs(RequestContext.get().getUserId(),
                null, view.getBillFormId(), "view")));
        return map;
    }
}
