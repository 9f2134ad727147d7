// Stand-in for the host platform's delete service: only the members this project calls (MemoryStore).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QueryEngine;

public final class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    /** Deletes every stored object matching the filters; returns how many were deleted. */
    public static int delete(String entity, QFilter[] filters) {
        int n = 0;
        for (DynamicObject o : QueryEngine.select(entity, filters)) {
            n += MemoryStore.delete(entity, o.getPkValue()) ? 1 : 0;
        }
        return n;
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        for (Object pk : pks) {
            MemoryStore.delete(type.getName(), pk);
        }
    }
}
