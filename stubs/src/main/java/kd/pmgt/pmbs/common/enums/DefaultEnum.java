// Stand-in for the project-management base module's yes/no enum: only the members this project calls.
package kd.pmgt.pmbs.common.enums;

/** Yes / no codes (1 / 0). */
public enum DefaultEnum {
    YES("1"), NO("0");

    private final String value;

    DefaultEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
