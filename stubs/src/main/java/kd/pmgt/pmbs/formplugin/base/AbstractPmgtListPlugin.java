// Stand-in for the project-management base module's list plug-in base: only the members this project calls.
package kd.pmgt.pmbs.formplugin.base;

import kd.bos.list.plugin.AbstractListPlugin;

/** Common base of the module's list plug-ins; adds nothing the project uses beyond AbstractListPlugin. */
public class AbstractPmgtListPlugin extends AbstractListPlugin {
}
