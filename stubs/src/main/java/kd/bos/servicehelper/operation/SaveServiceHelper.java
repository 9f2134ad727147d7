// Stand-in for the host platform's save service: only the members this project calls (MemoryStore).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public final class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    /** Stores each object (ids assigned where 0) and returns the same objects. */
    public static Object[] save(DynamicObject[] objects) {
        if (objects != null) {
            for (DynamicObject o : objects) {
                if (o != null) {
                    MemoryStore.save(o);
                }
            }
        }
        return objects;
    }

    public static Object[] save(DynamicObject object) {
        return save(new DynamicObject[]{object});
    }

    public static void update(DynamicObject object) {
        save(new DynamicObject[]{object});
    }
}
