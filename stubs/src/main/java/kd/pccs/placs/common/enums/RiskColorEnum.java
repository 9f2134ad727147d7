// Stand-in for the planning base module's task risk colour enum: only the members this project calls.
package kd.pccs.placs.common.enums;

/** Risk colour of a task (field riskcolor): the real colours red and yellow, and the no-colour filter option. */
public enum RiskColorEnum {
    RED("red"), YELLOW("yellow"), NOCOLOR("nocolor");

    private final String value;

    RiskColorEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
