// Stand-in for the planning base module's PlanTemplateEditPlugin: only the members this project calls.
package kd.pccs.placs.formplugin;

public class PlanTemplateEditPlugin extends kd.bos.bill.AbstractBillPlugIn {
}
