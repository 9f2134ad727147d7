// Stand-in for the planning base module's plan template import / export: only the members this project calls.
package kd.pccs.placs.business.utils.task;

import kd.bos.form.IFormView;

/** Import / export of the task rows of a plan template (columns tasknumber and taskname). */
public class PlanTemplateImpAndExpUtil extends AbstractEntryImpAndExpUtil {
    public PlanTemplateImpAndExpUtil() {
    }

    public PlanTemplateImpAndExpUtil(IFormView view) {
        super(view);
    }

    @Override
    protected String getNumberKey() {
        return "tasknumber";
    }

    @Override
    protected String getNameKey() {
        return "taskname";
    }
}
