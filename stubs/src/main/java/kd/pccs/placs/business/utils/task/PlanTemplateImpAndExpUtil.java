// Stand-in for the planning base module's plan template import / export: only the members this project calls.
package kd.pccs.placs.business.utils.task;

/** Import / export of the task rows of a plan template (columns tasknumber and taskname). */
public class PlanTemplateImpAndExpUtil extends AbstractEntryImpAndExpUtil {
    @Override
    protected String getNumberKey() {
        return "tasknumber";
    }

    @Override
    protected String getNameKey() {
        return "taskname";
    }
}
