// Stand-in for the project-management base module's yes/no enum: only the members this project calls.
package kd.pmgt.pmbs.common.enums;

/** The yes code (1). */
public enum DefaultEnum {
    YES("1");

    private final String value;

    DefaultEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
