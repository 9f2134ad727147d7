// Stand-in for the host platform's bill operation status: only the members this project calls.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT;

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
