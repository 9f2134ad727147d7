// Stand-in for the host platform's ORM entry point: only the members this project calls (ids from MemoryStore).
package kd.bos.orm;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long genLongId(DynamicObjectType type) {
        return MemoryStore.nextId();
    }

    public long[] genLongIds(DynamicObjectType type, int count) {
        return genLongIds(type == null ? null : type.getName(), count);
    }

    public long[] genLongIds(String entity, int count) {
        long[] ids = new long[Math.max(count, 0)];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = MemoryStore.nextId();
        }
        return ids;
    }
}
