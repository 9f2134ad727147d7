// Stand-in for the planning base module's report person type enum: only the members this project calls.
package kd.pccs.placs.common.enums;

/** Role in which a progress report (field persontype) was made: 1 responsible person, 2 cooperation person, 3 sharer. */
public enum PersonTypeEnum {
    RESPONSIBLEPERSON("1"), COOPERATIONPERSON("2"), SHARER("3");

    private final String value;

    PersonTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
