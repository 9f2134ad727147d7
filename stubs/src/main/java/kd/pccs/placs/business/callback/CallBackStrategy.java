// Stand-in for the planning base module's close-callback dispatcher: only the members this project calls.
package kd.pccs.placs.business.callback;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Dispatches the close callbacks of the planning editors by action id. The base editors register a handler for
 * each dialog they open; a subclass that overrides closedCallBack hands the action ids it does not handle itself
 * to {@link #closedCallBack}, so the base editor's dialogs keep working. An action id nobody registered is ignored.
 */
public class CallBackStrategy {
    private static final Map<String, BiConsumer<AbstractFormPlugin, ClosedCallBackEvent>> HANDLERS =
            new ConcurrentHashMap<>();

    /** Registers the handler of a dialog's action id (case-insensitive); a later registration replaces it. */
    public static void register(String actionId, BiConsumer<AbstractFormPlugin, ClosedCallBackEvent> handler) {
        HANDLERS.put(actionId.toLowerCase(), handler);
    }

    /** Runs the handler registered for the event's action id on the plug-in; returns whether one ran. */
    public boolean closedCallBack(AbstractFormPlugin plugin, ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        BiConsumer<AbstractFormPlugin, ClosedCallBackEvent> handler =
                actionId == null ? null : HANDLERS.get(actionId.toLowerCase());
        if (handler == null) {
            return false;
        }
        handler.accept(plugin, event);
        return true;
    }
}
