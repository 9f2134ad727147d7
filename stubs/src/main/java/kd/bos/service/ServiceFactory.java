// Stand-in for the host platform's service locator: only the members this project calls, plus register for the host.
package kd.bos.service;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.workflow.api.IWorkflowService;
import kd.bos.workflow.api.StoreWorkflowService;

public final class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new HashMap<>();
    private static final Map<Class<?>, Supplier<?>> DEFAULTS = new HashMap<>();

    static {
        DEFAULTS.put(IWorkflowService.class, StoreWorkflowService::new);
    }

    private ServiceFactory() {
    }

    /** The registered service, else the built-in store-backed one; unknown interfaces fail loudly. */
    @SuppressWarnings("unchecked")
    public static synchronized <T> T getService(Class<T> type) {
        Object s = SERVICES.get(type);
        if (s == null) {
            Supplier<?> d = DEFAULTS.get(type);
            if (d == null) {
                throw new IllegalArgumentException("No service registered for " + type.getName());
            }
            s = d.get();
            SERVICES.put(type, s);
        }
        return (T) s;
    }

    /** Replaces a service (tests); null restores the built-in one. */
    public static synchronized <T> void register(Class<T> type, T service) {
        if (service == null) {
            SERVICES.remove(type);
        } else {
            SERVICES.put(type, service);
        }
    }
}
