// Stand-in for the project-management base module's project status enum: only the members this project calls.
package kd.pmgt.pmbs.common.enums;

/** Preset project status rows (field prostatus of bd_project): getId() is the id of the preset row, as text. */
public enum ProjectStatusEnum {
    BUSSINESS_CLOSE("1004"), FINANCIAL_CLOSE("1005"), SUSPEND("1006"), QUIT("1007");

    private final String id;

    ProjectStatusEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
