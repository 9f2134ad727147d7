// Stand-in for the planning base module's PlanGenerateTaskFromTplPlugin: only the members this project calls.
package kd.pccs.placs.formplugin;

public class PlanGenerateTaskFromTplPlugin extends kd.bos.bill.AbstractBillPlugIn {
}
