// Stand-in for the project-management base module's project helper: only the members this project calls.
package kd.pmgt.pmbs.business.helper;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public final class ProjectHelper {
    private ProjectHelper() {
    }

    /** Read-only bd_project form of the project, opened in a new main tab. */
    public static FormShowParameter getProjectDetailShowParameter(Object projectId) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId("bd_project");
        param.setPkId(projectId);
        param.setStatus(OperationStatus.VIEW);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return param;
    }
}
