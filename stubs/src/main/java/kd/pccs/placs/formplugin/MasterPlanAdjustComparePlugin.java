// Stand-in for the planning base module's MasterPlanAdjustComparePlugin: only the members this project calls.
package kd.pccs.placs.formplugin;

public class MasterPlanAdjustComparePlugin extends kd.bos.bill.AbstractBillPlugIn {
}
