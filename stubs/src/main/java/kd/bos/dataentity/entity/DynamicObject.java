// Stand-in for the host platform's dynamic data object: only the members this project calls.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.ObjectConverter;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private boolean stored;
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("unknown") : type;
        for (IDataEntityProperty p : this.type.getProperties()) {
            Object d = ((DynamicProperty) p).defaultValue();
            if (d != null) {
                values.put(p.getName(), d);
            } else if ("localestring".equals(p.getKind())) {
                values.put(p.getName(), new LocaleString());
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** Marks an object held by the in-memory store: basedata references are then resolved on every read. */
    public void setStored(boolean stored) {
        this.stored = stored;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    @Override
    public Object getPkValue() {
        if (type.getProperty("id") == null && type.getProperty("pkid") != null) {
            Object v = get("pkid");
            return v == null ? Long.valueOf(0L) : v;
        }
        return super.getPkValue();
    }

    private String key(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            return p.getName();
        }
        if (!values.containsKey(name)) {
            for (String k : values.keySet()) {
                if (k.equalsIgnoreCase(name)) {
                    return k;
                }
            }
        }
        return name;
    }

    private DynamicProperty refIdBase(String name) {
        if (name.endsWith("_id") && type.getProperty(name) == null && !values.containsKey(name)) {
            DynamicProperty p = type.getProperty(name.substring(0, name.length() - 3));
            if (p != null && p.isBasedata()) {
                return p;
            }
        }
        return null;
    }

    public boolean containsProperty(String name) {
        if (name.contains(".") && !isDirect(name)) {
            return type.getProperty(name.substring(0, name.indexOf('.'))) != null;
        }
        return type.getProperty(name) != null || values.containsKey(name) || refIdBase(name) != null;
    }

    private boolean isDirect(String name) {
        return type.getProperty(name) != null || values.containsKey(name);
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0 && !isDirect(name)) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            return null;
        }
        DynamicProperty ref = refIdBase(name);
        if (ref != null) {
            Object v = values.get(ref.getName());
            if (v instanceof BasedataRef) {
                return ((BasedataRef) v).getId();
            }
            return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : Long.valueOf(0L);
        }
        String k = key(name);
        Object v = values.get(k);
        if (v instanceof BasedataRef) {
            DynamicObject resolved = ((BasedataRef) v).resolve();
            if (!stored) {
                values.put(k, resolved);
            }
            return resolved;
        }
        if (v == null) {
            DynamicProperty p = type.getProperty(k);
            if (p != null && p.isCollection()) {
                DynamicObjectCollection col = new DynamicObjectCollection(p.getItemType(), this);
                values.put(k, col);
                return col;
            }
        }
        return v;
    }

    public void set(String name, Object value) {
        int dot = name.indexOf('.');
        if (dot > 0 && !isDirect(name)) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                ((DynamicObject) head).set(name.substring(dot + 1), value);
            }
            return;
        }
        DynamicProperty ref = refIdBase(name);
        if (ref != null) {
            Object cur = values.get(ref.getName());
            Object curId = cur instanceof BasedataRef ? ((BasedataRef) cur).getId()
                    : cur instanceof DynamicObject ? ((DynamicObject) cur).getPkValue() : null;
            if (curId == null || value == null || ObjectConverter.compare(curId, value) != 0) {
                set(ref.getName(), value);
            }
            return;
        }
        String k = key(name);
        DynamicProperty p = type.getProperty(k);
        values.put(k, p == null ? value : convert(p, value));
    }

    private Object convert(DynamicProperty p, Object value) {
        switch (p.getKind()) {
            case "basedata":
                if (value == null || value instanceof DynamicObject || value instanceof BasedataRef) {
                    return value;
                }
                Object id = value instanceof ILocaleString ? value.toString() : value;
                if (id instanceof String && ObjectConverter.isNumeric(id)) {
                    id = ObjectConverter.toLong(id);
                } else if (id instanceof Number) {
                    id = ((Number) id).longValue();
                }
                if (id instanceof Long && (Long) id == 0L || "".equals(id)) {
                    return null;
                }
                return new BasedataRef(p.getBaseEntityId(), id, null);
            case "localestring":
                if (value == null || value instanceof LocaleString) {
                    return value;
                }
                if (value instanceof Map) {
                    LocaleString ls = new LocaleString();
                    ((Map<?, ?>) value).forEach((a, b) -> ls.put(String.valueOf(a), b == null ? null : b.toString()));
                    return ls;
                }
                return new LocaleString(value.toString());
            case "entry":
            case "mulbasedata":
                if (value instanceof DynamicObjectCollection) {
                    return value;
                }
                if (value instanceof Collection) {
                    DynamicObjectCollection col = new DynamicObjectCollection(p.getItemType(), this);
                    for (Object o : (Collection<?>) value) {
                        col.add((DynamicObject) o);
                    }
                    return col;
                }
                return value;
            default:
                if (p.defaultValue() != null && value == null) {
                    return p.defaultValue();
                }
                try {
                    return ObjectConverter.toKind(p.getKind(), value);
                } catch (RuntimeException e) {
                    return value;
                }
        }
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null || v instanceof String) {
            return (String) v;
        }
        return ObjectConverter.toStr(v);
    }

    public long getLong(String name) {
        Long v = ObjectConverter.toLong(get(name));
        return v == null ? 0L : v;
    }

    public int getInt(String name) {
        Integer v = ObjectConverter.toInt(get(name));
        return v == null ? 0 : v;
    }

    public boolean getBoolean(String name) {
        Boolean v = ObjectConverter.toBoolean(get(name));
        return v != null && v;
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal v = ObjectConverter.toBigDecimal(get(name));
        return v == null ? BigDecimal.ZERO : v;
    }

    public Date getDate(String name) {
        return ObjectConverter.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        if (v == null && !name.contains(".")) {
            DynamicObjectCollection col = new DynamicObjectCollection(new DynamicObjectType(name), this);
            values.put(key(name), col);
            return col;
        }
        return null;
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof LocaleString) {
            return (LocaleString) v;
        }
        LocaleString ls = v == null ? new LocaleString() : new LocaleString(ObjectConverter.toStr(v));
        if (!name.contains(".")) {
            values.put(key(name), ls);
        }
        return ls;
    }

    /** Names of the values currently held (declared defaults plus anything set). */
    public Map<String, Object> getValues() {
        return values;
    }

    /** Deep copy: entries and multilingual texts are copied, basedata values are shared references. */
    public DynamicObject copy() {
        return copy(new IdentityHashMap<>(), false);
    }

    /** Deep copy for the store: basedata values become references to their entity and id. */
    public DynamicObject copyForStore() {
        return copy(new IdentityHashMap<>(), true);
    }

    DynamicObject copy(IdentityHashMap<Object, Object> seen, boolean asRefs) {
        DynamicObject c = new DynamicObject(type);
        c.state.setFromDatabase(asRefs || state.getFromDatabase());
        seen.put(this, c);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            c.values.put(e.getKey(), copyValue(type.getProperty(e.getKey()), e.getValue(), c, seen, asRefs));
        }
        return c;
    }

    private static Object copyValue(DynamicProperty p, Object v, DynamicObject owner, IdentityHashMap<Object, Object> seen,
                                    boolean asRefs) {
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection src = (DynamicObjectCollection) v;
            DynamicObjectCollection col = src instanceof LocaleDynamicObjectCollection
                    ? new LocaleDynamicObjectCollection(src.getDynamicObjectType(), owner)
                    : new DynamicObjectCollection(src.getDynamicObjectType(), owner);
            for (DynamicObject row : src) {
                col.add(row.copy(seen, asRefs));
            }
            return col;
        }
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            if (asRefs) {
                String entity = p != null && p.getBaseEntityId() != null ? p.getBaseEntityId() : d.type.getName();
                Object done = seen.get(d);
                return new BasedataRef(entity, d.getPkValue(),
                        done instanceof DynamicObject ? (DynamicObject) done : d.copy(seen, false));
            }
            return d;
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).copy();
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(type.getName()).append('{');
        values.forEach((k, v) -> {
            if (!(v instanceof Collection)) {
                sb.append(k).append('=').append(v instanceof BasedataRef ? ((BasedataRef) v).getId()
                        : v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v).append(", ");
            }
        });
        return sb.append('}').toString();
    }
}
