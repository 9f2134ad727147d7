// Stand-in for the planning base module's assigned task list plug-in: only the members this project calls.
package kd.pccs.placs.formplugin;

import kd.pmgt.pmbs.formplugin.base.AbstractPmgtListPlugin;

/**
 * Base of the assigned task lists. The list events keep the host's default handling (the inherited
 * ones); subclasses add their filters, page caching and links on top.
 */
public class AssignTaskListPlugin extends AbstractPmgtListPlugin {
}
