// Stand-in for the host platform's basedata status: only the members this project calls.
package kd.bos.org.model;

/** Data status of basedata (C checked); toString() gives the stored code for filters. */
public enum StatusEnum {
    Checked("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
