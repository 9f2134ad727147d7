// Stand-in for the project-management base module's project picker filters: only the members this project calls.
package kd.pmgt.pmbs.business.helper.project;

import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.pmgt.pmbs.common.enums.EnableEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;

public final class ProjectF7FilterHelper {
    private ProjectF7FilterHelper() {
    }

    /** Base filter of project pickers: enabled ("1") and checked ("C") bd_project rows. */
    public static QFilter getProjectQFilter() {
        return new QFilter("enable", "=", EnableEnum.ENABLE.getValue()).and("status", "=", StatusEnum.CHECKED.getValue());
    }

    /**
     * Ids of the pickable projects the current user may see through those of the orgs where the user may view the
     * view's entity (or through the project team, when on).
     */
    public static Set<Long> loadHasPermProjectList(IFormView view, List<Long> orgIds) {
        List<Long> orgs = ProjectPermissionHelper.getAllPermOrgs(RequestContext.get().getUserId(), null, view.getEntityId(), "view");
        orgs.retainAll(orgIds);
        return ProjectTeamPermissionHelper.loadHasPermProjects(getProjectQFilter(), ProjectPermFilterHelper.getTeamPermSysParam(),
                true, RequestContext.get().getCurrUserId(), orgs, null, null);
    }
}
