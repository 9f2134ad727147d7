// Stand-in for the planning base module's transaction type number enum: only the members this project calls.
package kd.pccs.placs.common.enums;

/** Number of the transaction type basedata record of achievement (result) tasks, the only ones that carry result documents. */
public enum TransactionTypeEnum {
    RESULT("result");

    private final String value;

    TransactionTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
