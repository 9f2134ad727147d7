// Stand-in for the planning base module's "generate tasks from a plan template" plug-in: only the members this project calls.
package kd.pccs.placs.formplugin;

import kd.pccs.placs.formplugin.base.AbstractPlacsBillPlugin;

/**
 * Plug-in of the plan bills (master and special plans) that replaces their tasks with tasks picked from a plan
 * template. The operation, the confirmation, the template picker and the generation are the subclass's; the base
 * gives the app id and the form events.
 */
public class PlanGenerateTaskFromTplPlugin extends AbstractPlacsBillPlugin {
}
