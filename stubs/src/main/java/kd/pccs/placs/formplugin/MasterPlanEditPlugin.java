// Stand-in for the planning base module's MasterPlanEditPlugin: only the members this project calls.
package kd.pccs.placs.formplugin;

public class MasterPlanEditPlugin extends kd.bos.bill.AbstractBillPlugIn {
}
