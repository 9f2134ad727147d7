// Stand-in for the host platform's form show types: only the members this project calls.
package kd.bos.form;

public enum ShowType {
    Default(0), MainNewTabPage(1), Modal(2), NonModal(3);

    private final int value;

    ShowType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static ShowType fromValue(int value) {
        for (ShowType t : values()) {
            if (t.value == value) {
                return t;
            }
        }
        return Default;
    }
}
