// Stand-in for the project-management base module's stage status helper: only the members this project calls.
package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * WBS rows are stored in "pmbs_wbs" with project (basedata bd_project), projectstatus (basedata, the project stage)
 * and schedule (decimal). A stage's schedule (its statuspercent) is carried onto the WBS rows of that stage.
 */
public final class StageStatusHelper {
    public static final String WBS = "pmbs_wbs";

    private StageStatusHelper() {
    }

    /** Sets schedule of the project's WBS rows linked to the stage to the stage's statuspercent and saves them. */
    public static void updateWbsSchedule(DynamicObject project, DynamicObject projectStatus) {
        if (project == null || projectStatus == null) {
            return;
        }
        BigDecimal percent = projectStatus.getBigDecimal("statuspercent");
        DynamicObject[] wbsRows = BusinessDataServiceHelper.load(WBS, "id,project,projectstatus,schedule",
                new QFilter[]{new QFilter("project", "=", project.getPkValue()),
                        new QFilter("projectstatus", "=", projectStatus.getPkValue())});
        if (wbsRows.length == 0) {
            return;
        }
        for (DynamicObject wbs : wbsRows) {
            wbs.set("schedule", percent == null ? BigDecimal.ZERO : percent);
        }
        SaveServiceHelper.save(wbsRows);
    }
}
