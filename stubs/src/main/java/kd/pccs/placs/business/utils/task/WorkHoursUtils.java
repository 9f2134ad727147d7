// Stand-in for the planning base module's work hours helper: only the members this project calls.
package kd.pccs.placs.business.utils.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StoreRefs;

/**
 * Who manages what, for the work hours lists. A project manager is a member of the project team
 * (rows of "pmbs_projectteam": project, user) whose row has ismanager set; a department manager is a user in
 * charge of the department (bos_user posts with isincharge).
 */
public class WorkHoursUtils {
    public static final String TEAM = "pmbs_projectteam";

    /** Ids of the projects the user manages, in team row order. */
    public List<Object> getProjManagerProjects(String userId) {
        long uid = StoreRefs.toLong(userId);
        List<Object> projects = new ArrayList<>();
        for (DynamicObject member : StoreRefs.rows(TEAM)) {
            long project = StoreRefs.id(member, "project");
            if (StoreRefs.id(member, "user") == uid && StoreRefs.flag(member, "ismanager") && project != 0L
                    && !projects.contains(project)) {
                projects.add(project);
            }
        }
        return projects;
    }

    /** Ids of the departments the user is in charge of. */
    public List<Object> getManagerDepts(String userId) {
        long uid = StoreRefs.toLong(userId);
        return new ArrayList<>(UserServiceHelper.getUserDepartment(uid, true));
    }
}
