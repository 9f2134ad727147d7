// Stand-in for the planning base module's bill status enum: only the members this project calls.
package kd.pccs.placs.common.enums;

/** Bill status codes stored in billstatus / status: A temporarily saved, B submitted (not yet checked), C checked. */
public enum StatusEnum {
    TEMPSAVE("A"), UNCHECKED("B"), CHECKED("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
