// Stand-in for the planning base module's confirm-callback dispatcher: only the members this project calls.
package kd.pccs.placs.business.operation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The strategy of one confirm callback id (usually the key of the operation that asked for the confirmation).
 * The base editors register the handling of the confirms they raise; a subclass that overrides confirmCallBack
 * hands the callback ids it does not handle itself to {@link #confirmCallBack}. An id nobody registered is ignored.
 */
public class OperationStrategy {
    private static final Map<String, BiConsumer<AbstractFormPlugin, MessageBoxClosedEvent>> HANDLERS =
            new ConcurrentHashMap<>();

    private final String callBackId;

    public OperationStrategy(String callBackId) {
        this.callBackId = callBackId;
    }

    /** Registers the handling of a confirm callback id (case-insensitive); a later registration replaces it. */
    public static void register(String callBackId, BiConsumer<AbstractFormPlugin, MessageBoxClosedEvent> handler) {
        HANDLERS.put(callBackId.toLowerCase(), handler);
    }

    public String getCallBackId() {
        return callBackId;
    }

    /** Runs the handling registered for this strategy's callback id on the plug-in; returns whether one ran. */
    public boolean confirmCallBack(AbstractFormPlugin plugin, MessageBoxClosedEvent event) {
        BiConsumer<AbstractFormPlugin, MessageBoxClosedEvent> handler =
                callBackId == null ? null : HANDLERS.get(callBackId.toLowerCase());
        if (handler == null) {
            return false;
        }
        handler.accept(plugin, event);
        return true;
    }
}
