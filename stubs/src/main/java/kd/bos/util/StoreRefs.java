// Stand-in helper (ours, not the host platform's): small readers over the in-memory store for the org/user/permission stand-ins.
package kd.bos.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectConverter;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QueryEngine;

public final class StoreRefs {
    private StoreRefs() {
    }

    /** Id held by a basedata (or plain long) field of a row, 0 when empty; "a.b" paths work. */
    public static long id(DynamicObject row, String field) {
        if (row == null) {
            return 0L;
        }
        Object v = row.containsProperty(field + "_id") ? row.get(field + "_id") : null;
        if (v == null || (v instanceof Number && ((Number) v).longValue() == 0L)) {
            v = row.get(field);
        }
        return toLong(v);
    }

    public static long toLong(Object v) {
        v = QueryEngine.plain(v);
        if (v == null || !ObjectConverter.isNumeric(v)) {
            return 0L;
        }
        Long l = ObjectConverter.toLong(v);
        return l == null ? 0L : l;
    }

    /** Text of a field (number / string / basedata id), "" when empty. */
    public static String text(DynamicObject row, String field) {
        Object v = row == null ? null : QueryEngine.plain(row.get(field));
        return v == null ? "" : v.toString();
    }

    public static boolean flag(DynamicObject row, String field) {
        if (row == null || !row.containsProperty(field)) {
            return false;
        }
        Boolean b = ObjectConverter.toBoolean(row.get(field));
        return b != null && b;
    }

    /** Stored rows of the entity; empty when the entity holds no rows. */
    public static List<DynamicObject> rows(String entity) {
        List<DynamicObject> rows = MemoryStore.rows(entity);
        return rows == null ? new ArrayList<>() : rows;
    }

    /** Rows of an entry of a row; empty when the row or entry is missing. */
    public static List<DynamicObject> entry(DynamicObject row, String entry) {
        if (row == null || !row.containsProperty(entry)) {
            return new ArrayList<>();
        }
        DynamicObjectCollection col = row.getDynamicObjectCollection(entry);
        return col == null ? new ArrayList<>() : col;
    }

    public static DynamicObject find(String entity, long id) {
        return id == 0L ? null : MemoryStore.find(entity, id);
    }
}
