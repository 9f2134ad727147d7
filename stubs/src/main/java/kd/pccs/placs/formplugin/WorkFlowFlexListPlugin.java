// Stand-in for the planning base module's workflow tracking list plug-in: only the members this project calls.
package kd.pccs.placs.formplugin;

import kd.pmgt.pmbs.formplugin.base.AbstractPmgtListPlugin;

/**
 * Base of the workflow tracking lists. The list data provider is the host's default one; subclasses
 * replace it in beforeCreateListDataProvider.
 */
public class WorkFlowFlexListPlugin extends AbstractPmgtListPlugin {
}
