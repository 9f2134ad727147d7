// Stand-in for the host platform's base data show parameter: only the members this project calls.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

/** Opens a base data form on a record (pkId) with a bill status. */
public class BaseShowParameter extends BillShowParameter {
}
