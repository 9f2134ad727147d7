// Stand-in for the planning base module's close-callback dispatcher: only the members this project calls.
// No base handler is used here, so a callback handed on is ignored.
package kd.pccs.placs.business.callback;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class CallBackStrategy {
    public void closedCallBack(AbstractFormPlugin plugin, ClosedCallBackEvent event) {
    }
}
