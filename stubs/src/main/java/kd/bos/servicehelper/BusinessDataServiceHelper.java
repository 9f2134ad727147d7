// Stand-in for the host platform's business-data load service: only the members this project calls (MemoryStore).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QueryEngine;

/** Loads return detached full copies of stored objects (every declared field, whatever the selected list says). */
public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return load(entity, selectProperties, filters, null, -1);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entity, selectProperties, filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy, int top) {
        return QueryEngine.load(entity, filters, orderBy, top).toArray(new DynamicObject[0]);
    }

    /** Objects with the given ids, in the order of the ids (missing ids skipped). */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> out = new ArrayList<>();
        if (pks != null) {
            for (Object pk : pks) {
                DynamicObject o = MemoryStore.load(type.getName(), pk);
                if (o != null) {
                    out.add(o);
                }
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return MemoryStore.load(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return MemoryStore.load(type.getName(), pk);
    }

    /** First matching object, or null. */
    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        List<DynamicObject> list = QueryEngine.load(entity, filters, null, 1);
        return list.isEmpty() ? null : list.get(0);
    }

    /** Matching objects keyed by primary key, in load order. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters,
                                                           String orderBy) {
        return byPk(QueryEngine.load(entity, filters, orderBy, -1).toArray(new DynamicObject[0]));
    }

    private static Map<Object, DynamicObject> byPk(DynamicObject[] objs) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : objs) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }
}
