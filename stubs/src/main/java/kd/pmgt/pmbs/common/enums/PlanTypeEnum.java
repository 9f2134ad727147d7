// Stand-in for the project-management base module's plan type enum: only the members this project calls.
package kd.pmgt.pmbs.common.enums;

/** Plan type held by a major type (field plantype): the main plan. */
public enum PlanTypeEnum {
    MAINPLAN("mainplan");

    private final String value;

    PlanTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
