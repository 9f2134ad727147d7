// Stand-in for the planning base module's confirm-callback dispatcher: only the members this project calls.
// No base handler is used here, so a confirm handed on is ignored.
package kd.pccs.placs.business.operation;

import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class OperationStrategy {
    public OperationStrategy(String callBackId) {
    }

    public void confirmCallBack(AbstractFormPlugin plugin, MessageBoxClosedEvent event) {
    }
}
