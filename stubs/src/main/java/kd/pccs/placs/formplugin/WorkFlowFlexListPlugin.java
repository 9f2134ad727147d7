// Stand-in for the planning base module's workflow tracking list plug-in: only the members this project calls.
package kd.pccs.placs.formplugin;

import kd.pccs.placs.formplugin.base.PlacsPluginHelper;
import kd.pmgt.pmbs.formplugin.base.AbstractPmgtListPlugin;

/**
 * Base of the workflow tracking lists. The list data provider is the host's default one; subclasses
 * replace it in beforeCreateListDataProvider. getAppId names the application whose planning
 * entities the list reads.
 */
public class WorkFlowFlexListPlugin extends AbstractPmgtListPlugin {

    /** The application of the list (see PlacsPluginHelper.appId), e.g. "pmpt" for "pmpt_reporttaskview". */
    public String getAppId() {
        return PlacsPluginHelper.appId(getView());
    }
}
