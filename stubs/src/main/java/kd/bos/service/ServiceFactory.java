// Stand-in for the host platform's service locator: only the members this project calls.
package kd.bos.service;

import kd.bos.workflow.api.IWorkflowService;
import kd.bos.workflow.api.StoreWorkflowService;

public final class ServiceFactory {
    private ServiceFactory() {
    }

    /** The built-in store-backed service; other interfaces fail loudly. */
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type != IWorkflowService.class) {
            throw new IllegalArgumentException("No service registered for " + type.getName());
        }
        return (T) new StoreWorkflowService();
    }
}
