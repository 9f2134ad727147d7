// Stand-in for the planning base module's plan task import / export: only the members this project calls.
package kd.pccs.placs.business.utils.task;

import kd.bos.form.IFormView;

/** Import / export of the task rows of a plan (columns number and name). */
public class PlanTaskImpAndExpUtil extends AbstractEntryImpAndExpUtil {
    public PlanTaskImpAndExpUtil(IFormView view) {
        super(view);
    }

    @Override
    protected String getNumberKey() {
        return "number";
    }

    @Override
    protected String getNameKey() {
        return "name";
    }
}
