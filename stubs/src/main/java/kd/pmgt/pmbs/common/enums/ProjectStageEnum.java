// Stand-in for the project-management base module's project stage enum: only the members this project calls.
package kd.pmgt.pmbs.common.enums;

/** Number of the system project stage "proposal" (compared with projectstage.number, case-insensitive). */
public enum ProjectStageEnum {
    PROPOSALSTAGE_S("PROPOSALSTAGE_S");

    private final String value;

    ProjectStageEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
