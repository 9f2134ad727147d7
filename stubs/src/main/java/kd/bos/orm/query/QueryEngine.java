// Stand-in helper of the in-memory data layer: path resolution, selection, joins and sorting over MemoryStore.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.ObjectConverter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.MemoryStore;

public final class QueryEngine {
    private QueryEngine() {
    }

    /** Query-level value: basedata -> its id (mulbasedata row -> referenced id), multilingual text -> current text. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            DynamicObjectType t = d.getDynamicObjectType();
            if (t.getProperty("id") == null && t.getProperty("fbasedataid") != null) {
                return plain(d.get("fbasedataid"));
            }
            return d.getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    /**
     * Values at a dotted path; collections along the way are flattened into their rows (any row may match). Paths in
     * {@code bound} (e.g. "entryentity") use only the bound row (null = outer-joined empty entry).
     */
    public static List<Object> resolve(DynamicObject obj, String path, Map<String, DynamicObject> bound) {
        List<Object> cur = new ArrayList<>();
        cur.add(obj);
        String prefix = "";
        for (String seg : path.split("\\.")) {
            prefix = prefix.isEmpty() ? seg : prefix + "." + seg;
            List<Object> next = new ArrayList<>();
            for (Object o : cur) {
                if (!(o instanceof DynamicObject)) {
                    next.add(null);
                    continue;
                }
                if (bound.containsKey(prefix)) {
                    next.add(bound.get(prefix));
                    continue;
                }
                Object v = ((DynamicObject) o).get(seg);
                if (v instanceof DynamicObjectCollection) {
                    next.addAll((DynamicObjectCollection) v);
                } else {
                    next.add(v);
                }
            }
            cur = next;
        }
        return cur;
    }

    public static Object first(DynamicObject obj, String path, Map<String, DynamicObject> bound) {
        List<Object> vals = resolve(obj, path, bound);
        return vals.isEmpty() ? null : vals.get(0);
    }

    /** Live stored objects of the entity satisfying every filter. */
    public static List<DynamicObject> select(String entity, QFilter[] filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject o : MemoryStore.rows(entity)) {
            if (QFilter.testAll(filters, o, Collections.emptyMap())) {
                out.add(o);
            }
        }
        return out;
    }

    /** Stored objects matching the filters, sorted by orderBy ("a desc, b"), at most top (<=0: all); detached copies. */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> rows = select(entity, filters);
        List<Order> orders = parseOrder(orderBy);
        if (!orders.isEmpty()) {
            rows.sort((a, b) -> compareBy(orders, a, Collections.emptyMap(), b, Collections.emptyMap()));
        }
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject o : rows) {
            if (top > 0 && out.size() >= top) {
                break;
            }
            out.add(o.copy());
        }
        return out;
    }

    /** "path [as alias]" list -> ordered alias -> path. */
    public static LinkedHashMap<String, String> parseFields(String select) {
        LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        if (select == null) {
            return fields;
        }
        for (String part : select.split(",")) {
            String f = part.trim();
            if (f.isEmpty()) {
                continue;
            }
            String[] pa = f.split("(?i)\\s+as\\s+");
            String path = pa[0].trim();
            fields.put(pa.length > 1 ? pa[1].trim() : path, path);
        }
        return fields;
    }

    /** Result of a flat query: column names (aliases) and rows of plain values. */
    public static final class Result {
        public final List<String> columns;
        public final List<String> kinds;
        public final List<Object[]> rows;

        Result(List<String> columns, List<String> kinds, List<Object[]> rows) {
            this.columns = columns;
            this.kinds = kinds;
            this.rows = rows;
        }

        public DynamicObjectType rowType(String name) {
            DynamicObjectType t = new DynamicObjectType(name);
            for (int i = 0; i < columns.size(); i++) {
                t.addProperty(columns.get(i), kinds.get(i));
            }
            return t;
        }

        public DynamicObjectCollection toCollection(String name) {
            DynamicObjectType t = rowType(name);
            DynamicObjectCollection col = new DynamicObjectCollection(t, null);
            for (Object[] r : rows) {
                DynamicObject d = new DynamicObject(t);
                for (int i = 0; i < columns.size(); i++) {
                    d.set(columns.get(i), r[i]);
                }
                col.add(d);
            }
            return col;
        }
    }

    /**
     * Flat query: one row per stored object, or per joined entry row when selected fields go through entries or
     * multi-basedata fields (outer join). Filters see the joined row for those paths.
     */
    public static Result query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        LinkedHashMap<String, String> fields = parseFields(select);
        List<String> joins = new ArrayList<>();
        List<String> kinds = new ArrayList<>();
        for (String path : fields.values()) {
            kinds.add(collectJoins(type, path, joins));
        }
        joins.sort(Comparator.comparingInt(j -> j.split("\\.").length));
        List<Object[]> matched = new ArrayList<>();
        for (DynamicObject o : MemoryStore.rows(entity)) {
            List<Map<String, DynamicObject>> bindings = new ArrayList<>();
            bindings.add(new HashMap<>());
            for (String j : joins) {
                List<Map<String, DynamicObject>> nb = new ArrayList<>();
                for (Map<String, DynamicObject> b : bindings) {
                    List<Object> rows = resolve(o, j, b);
                    rows.removeIf(r -> !(r instanceof DynamicObject));
                    if (rows.isEmpty()) {
                        Map<String, DynamicObject> c = new HashMap<>(b);
                        c.put(j, null);
                        nb.add(c);
                    }
                    for (Object r : rows) {
                        Map<String, DynamicObject> c = new HashMap<>(b);
                        c.put(j, (DynamicObject) r);
                        nb.add(c);
                    }
                }
                bindings = nb;
            }
            for (Map<String, DynamicObject> b : bindings) {
                if (QFilter.testAll(filters, o, b)) {
                    matched.add(new Object[]{o, b});
                }
            }
        }
        List<Order> orders = parseOrder(orderBy);
        if (!orders.isEmpty()) {
            matched.sort((x, y) -> compareBy(orders, (DynamicObject) x[0], binding(x), (DynamicObject) y[0], binding(y)));
        }
        List<Object[]> rows = new ArrayList<>();
        List<String> paths = new ArrayList<>(fields.values());
        for (Object[] m : matched) {
            if (top > 0 && rows.size() >= top) {
                break;
            }
            Object[] r = new Object[paths.size()];
            for (int i = 0; i < r.length; i++) {
                Object v = first((DynamicObject) m[0], paths.get(i), binding(m));
                r[i] = v instanceof DynamicObjectCollection ? null : plain(v);
                if (r[i] == null) {
                    r[i] = emptyValue(kinds.get(i), (DynamicObject) m[0], paths.get(i), binding(m));
                }
            }
            rows.add(r);
        }
        return new Result(new ArrayList<>(fields.keySet()), kinds, rows);
    }

    /** What the database holds for an empty numeric/boolean field (0/false); null when the owning object is absent. */
    private static Object emptyValue(String kind, DynamicObject obj, String path, Map<String, DynamicObject> b) {
        int dot = path.lastIndexOf('.');
        if (dot > 0 && !(first(obj, path.substring(0, dot), b) instanceof DynamicObject)) {
            return null;
        }
        switch (kind) {
            case "long": return 0L;
            case "int": return 0;
            case "decimal": return java.math.BigDecimal.ZERO;
            case "boolean": return Boolean.FALSE;
            default: return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, DynamicObject> binding(Object[] m) {
        return (Map<String, DynamicObject>) m[1];
    }

    /** Records the entry/multi-basedata prefixes of a path reached through the root or other such collections;
     *  returns the leaf kind for the result column. */
    private static String collectJoins(DynamicObjectType type, String path, List<String> joins) {
        String[] segs = path.split("\\.");
        DynamicObjectType t = type;
        boolean joinable = true;
        String prefix = "";
        String kind = "object";
        for (int i = 0; i < segs.length; i++) {
            prefix = prefix.isEmpty() ? segs[i] : prefix + "." + segs[i];
            DynamicProperty p = t == null ? null : t.getProperty(segs[i]);
            if (p == null) {
                return "object";
            }
            kind = p.getKind();
            if (p.isCollection()) {
                if (joinable && i < segs.length - 1 && !joins.contains(prefix)) {
                    joins.add(prefix);
                }
                t = p.getItemType();
                kind = "long";
            } else if (p.isBasedata()) {
                joinable = false;
                t = p.getBaseEntityId() == null ? null : EntityMetadataCache.getDataEntityType(p.getBaseEntityId());
                kind = "long";
            } else {
                t = null;
            }
        }
        return "localestring".equals(kind) ? "string" : kind;
    }

    private static final class Order {
        final String path;
        final boolean desc;

        Order(String path, boolean desc) {
            this.path = path;
            this.desc = desc;
        }
    }

    private static List<Order> parseOrder(String orderBy) {
        List<Order> list = new ArrayList<>();
        if (orderBy == null) {
            return list;
        }
        for (String part : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            if (!w[0].isEmpty()) {
                list.add(new Order(w[0], w.length > 1 && "desc".equalsIgnoreCase(w[1])));
            }
        }
        return list;
    }

    private static int compareBy(List<Order> orders, DynamicObject a, Map<String, DynamicObject> ba, DynamicObject b,
                                 Map<String, DynamicObject> bb) {
        for (Order o : orders) {
            int c = ObjectConverter.compare(plain(first(a, o.path, ba)), plain(first(b, o.path, bb)));
            if (c != 0) {
                return o.desc ? -c : c;
            }
        }
        return 0;
    }
}
