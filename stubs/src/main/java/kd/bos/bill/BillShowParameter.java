// Stand-in for the host platform's bill show parameter: only the members this project calls.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** Opens a bill form on a record (pkId) with a bill status. */
public class BillShowParameter extends FormShowParameter {
    /** Sets the form status that the bill status opens with. */
    public void setBillStatus(BillOperationStatus billStatus) {
        if (billStatus != null) {
            setStatus(billStatus.toOperationStatus());
        }
    }
}
