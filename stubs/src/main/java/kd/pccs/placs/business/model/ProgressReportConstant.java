// Stand-in for the planning base module's progress report constants: only the members this project calls.
package kd.pccs.placs.business.model;

/** Field names of the progress report (taskreport) entity. */
public final class ProgressReportConstant {
    /** Every property a caller reads from a loaded progress report, as a select list. */
    public static final String AllProperty = "id,billno,billstatus,task,project,percent,completetime,autocomplete,"
            + "persontype,latest,description,achieveentity,creator,createtime,modifier,modifytime,auditor,auditdate";

    private ProgressReportConstant() {
    }
}
