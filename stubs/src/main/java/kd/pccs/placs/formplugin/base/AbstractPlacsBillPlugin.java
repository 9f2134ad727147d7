// Stand-in for the planning base module's bill plug-in base: only the members this project calls.
package kd.pccs.placs.formplugin.base;

public abstract class AbstractPlacsBillPlugin extends kd.bos.bill.AbstractBillPlugIn {
}
