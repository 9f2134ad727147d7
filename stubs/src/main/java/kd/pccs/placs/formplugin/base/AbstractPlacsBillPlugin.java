// Stand-in for the planning base module's bill plug-in base: only the members this project calls.
package kd.pccs.placs.formplugin.base;

import kd.bos.bill.AbstractBillPlugIn;

/** Base of the planning bill plug-ins: the app whose entities (appId + "_" + name) the plug-in works on. */
public abstract class AbstractPlacsBillPlugin extends AbstractBillPlugIn {

    /** The app id the form was opened with, else the prefix of the form's entity number ("pmpt_task" gives "pmpt"). */
    public String getAppId() {
        return PlacsPluginHelper.appId(this.getView());
    }
}
