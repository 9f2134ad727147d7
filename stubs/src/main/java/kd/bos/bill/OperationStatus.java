// Stand-in for the host platform's form operation status: only the members this project calls.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW;
}
