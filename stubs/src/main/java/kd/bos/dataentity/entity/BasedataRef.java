// Stand-in helper of the in-memory data layer: a not-yet-loaded basedata reference (entity number + id).
package kd.bos.dataentity.entity;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.MemoryStore;

public final class BasedataRef {
    private final String entity;
    private final Object id;
    private final DynamicObject fallback;

    public BasedataRef(String entity, Object id, DynamicObject fallback) {
        this.entity = entity;
        this.id = id;
        this.fallback = fallback;
    }

    public Object getId() {
        return id;
    }

    /** A fresh copy of the stored object; else a copy of the object that was set; else an object holding only the id. */
    public DynamicObject resolve() {
        DynamicObject stored = entity == null ? null : MemoryStore.find(entity, id);
        if (stored != null) {
            return stored.copy();
        }
        if (fallback != null) {
            return fallback.copy();
        }
        DynamicObject stub = new DynamicObject(EntityMetadataCache.getDataEntityType(entity == null ? "unknown" : entity));
        stub.set("id", id);
        return stub;
    }
}
