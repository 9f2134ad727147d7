// Stand-in for the project-management base module's bill status enum: only the members this project calls.
package kd.pmgt.pmbs.common.enums;

/** Bill status codes stored in billstatus / status: A temporarily saved, C checked. */
public enum StatusEnum {
    TEMPSAVE("A"), CHECKED("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
