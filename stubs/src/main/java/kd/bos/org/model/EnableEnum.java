// Stand-in for the host platform's org enable flag: only the members this project calls.
package kd.bos.org.model;

/** Enable flag of basedata; toString() gives the stored code, so the constant can be used as a filter value. */
public enum EnableEnum {
    Enable("1");

    private final String value;

    EnableEnum(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
