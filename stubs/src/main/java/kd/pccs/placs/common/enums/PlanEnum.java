// Stand-in for the planning base module's plan status enum: only the members this project calls.
package kd.pccs.placs.common.enums;

/** Publication status of a plan (field planstatus); only published plans make their tasks visible to reports. */
public enum PlanEnum {
    PUBLISHED("published");

    private final String value;

    PlanEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
