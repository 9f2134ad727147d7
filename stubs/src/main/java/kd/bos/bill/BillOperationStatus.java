// Stand-in for the host platform's bill operation status: only the members this project calls.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW(0), EDIT(1), VIEW(2), AUDIT(3), SUBMIT(4);

    private final int value;

    BillOperationStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The form status a bill status opens with. */
    public OperationStatus toOperationStatus() {
        switch (this) {
            case ADDNEW:
                return OperationStatus.ADDNEW;
            case EDIT:
                return OperationStatus.EDIT;
            default:
                return OperationStatus.VIEW;
        }
    }
}
