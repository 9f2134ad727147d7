// Stand-in for the host platform's database: the in-memory store every data service of these stubs works on.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.BasedataRef;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.ObjectConverter;
import kd.bos.entity.EntityMetadataCache;

public final class MemoryStore {
    private static final long FIRST_ID = 1_000_000L;
    private static final Map<String, LinkedHashMap<Object, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(FIRST_ID);

    private MemoryStore() {
    }

    /** Empties every table and restarts id generation. */
    public static synchronized void clear() {
        TABLES.clear();
        NEXT_ID.set(FIRST_ID);
    }

    public static long nextId() {
        return NEXT_ID.getAndIncrement();
    }

    /** Normalised key: numbers (and numeric text) as Long, anything else as text. */
    public static Object pkKey(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number || ObjectConverter.isNumeric(pk)) {
            return ObjectConverter.toLong(pk);
        }
        return pk == null ? null : pk.toString();
    }

    private static void bump(Object key) {
        if (key instanceof Long) {
            NEXT_ID.accumulateAndGet((Long) key + 1, Math::max);
        }
    }

    private static boolean isEmptyPk(Object pk) {
        return pk == null || "".equals(pk) || (pk instanceof Number && ((Number) pk).longValue() == 0L);
    }

    /** Gives ids to the object and its entry rows where missing (0), recursively; marks them as from the database. */
    public static void assignIds(DynamicObject obj) {
        DynamicObjectType type = obj.getDynamicObjectType();
        String pkName = type.getProperty("id") == null && type.getProperty("pkid") != null ? "pkid" : "id";
        obj.getDataEntityState().setFromDatabase(true);
        if (isEmptyPk(obj.get(pkName))) {
            obj.set(pkName, nextId());
        } else {
            bump(pkKey(obj.get(pkName)));
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (((DynamicProperty) p).isCollection()) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    assignIds(row);
                }
            }
        }
    }

    /** Assigns missing ids, stores a deep copy (replacing a stored row of the same id) and returns the id. */
    public static synchronized Object save(DynamicObject obj) {
        assignIds(obj);
        String entity = table(obj.getDynamicObjectType().getName());
        DynamicObject copy = obj.copyForStore();
        copy.setStored(true);
        TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(pkKey(obj.getPkValue()), copy);
        return obj.getPkValue();
    }

    /** Live stored objects of an entity, in insertion order. */
    public static synchronized List<DynamicObject> rows(String entity) {
        LinkedHashMap<Object, DynamicObject> t = TABLES.get(table(entity));
        return t == null ? new ArrayList<>() : new ArrayList<>(t.values());
    }

    /** Live stored object, or null. */
    public static synchronized DynamicObject find(String entity, Object pk) {
        LinkedHashMap<Object, DynamicObject> t = TABLES.get(table(entity));
        return t == null ? null : t.get(pkKey(pk));
    }

    /** A detached copy of the stored object (what a load returns), or null. */
    public static DynamicObject load(String entity, Object pk) {
        DynamicObject o = find(entity, pk);
        return o == null ? null : o.copy();
    }

    public static synchronized boolean delete(String entity, Object pk) {
        LinkedHashMap<Object, DynamicObject> t = TABLES.get(table(entity));
        return t != null && t.remove(pkKey(pk)) != null;
    }

    public static synchronized List<String> entities() {
        return new ArrayList<>(TABLES.keySet());
    }

    /** The table holding the entity's records: a view (metadata "table") shares the records of the viewed entity. */
    private static String table(String entity) {
        String table = EntityMetadataCache.getDataEntityType(entity).getTable();
        return table == null || table.isEmpty() ? entity : table;
    }

    /**
     * Builds an object of the entity from a plain map and saves it (see {@link #fromMap}). Returns the saved id. A
     * view's row whose record the viewed entity already holds is not seeded again.
     */
    public static Object seed(String entity, Map<String, Object> row) {
        if (!table(entity).equals(entity) && find(entity, row.get("id")) != null) {
            return row.get("id");
        }
        return save(fromMap(EntityMetadataCache.getDataEntityType(entity), row));
    }

    /**
     * Builds an object from a plain map: basedata values are ids (or maps with "id"), mulbasedata values lists of ids,
     * entries lists of maps, localestring values text or {locale: text}, dates "yyyy-MM-dd[ HH:mm:ss]" or epoch millis.
     */
    @SuppressWarnings("unchecked")
    public static DynamicObject fromMap(DynamicObjectType type, Map<String, Object> row) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : row.entrySet()) {
            DynamicProperty p = type.getProperty(e.getKey());
            Object v = e.getValue();
            if (p == null) {
                obj.set(e.getKey(), v);
                continue;
            }
            switch (p.getKind()) {
                case "entry": {
                    DynamicObjectCollection col = obj.getDynamicObjectCollection(p.getName());
                    for (Object r : (Collection<Object>) v) {
                        DynamicObject child = fromMap(p.getItemType(), (Map<String, Object>) r);
                        if (!((Map<String, Object>) r).containsKey("seq") && child.containsProperty("seq")) {
                            child.set("seq", col.size() + 1);
                        }
                        col.add(child);
                    }
                    break;
                }
                case "mulbasedata": {
                    DynamicObjectCollection col = obj.getDynamicObjectCollection(p.getName());
                    for (Object r : (Collection<Object>) v) {
                        DynamicObject child = new DynamicObject(p.getItemType());
                        Object id = r instanceof Map ? ((Map<String, Object>) r).get("id") : r;
                        child.set("fbasedataid", new BasedataRef(p.getBaseEntityId(), pkKey(id), null));
                        col.add(child);
                    }
                    break;
                }
                case "basedata":
                    obj.set(p.getName(), v instanceof Map ? ((Map<String, Object>) v).get("id") : v);
                    break;
                case "localestring":
                    obj.set(p.getName(), v instanceof Map ? new LocaleString((Map<String, String>) v) : v);
                    break;
                case "date":
                    obj.set(p.getName(), v instanceof Date ? v : ObjectConverter.toDate(v));
                    break;
                default:
                    obj.set(p.getName(), v);
            }
        }
        return obj;
    }
}
