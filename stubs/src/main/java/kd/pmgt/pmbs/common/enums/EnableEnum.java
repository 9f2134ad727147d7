// Stand-in for the project-management base module's enable flag enum: only the members this project calls.
package kd.pmgt.pmbs.common.enums;

/** Enable flag stored in enable: 1 enabled. */
public enum EnableEnum {
    ENABLE("1");

    private final String value;

    EnableEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
