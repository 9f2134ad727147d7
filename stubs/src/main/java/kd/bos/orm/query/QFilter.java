// Stand-in for the host platform's query filter: only the members this project calls, evaluated in memory.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectConverter;

/** A condition "property cp value" followed by and/or nests applied left to right. */
public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"and", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"or", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Splits the top-level "and" chain into separate filters (the part up to the last "or" stays together). */
    public QFilter[] recombine() {
        int lastOr = -1;
        for (int i = 0; i < nests.size(); i++) {
            if ("or".equals(nests.get(i)[0])) {
                lastOr = i;
            }
        }
        List<QFilter> parts = new ArrayList<>();
        QFilter head = new QFilter(property, cp, value);
        for (int i = 0; i <= lastOr; i++) {
            head.nests.add(nests.get(i));
        }
        parts.add(head);
        for (int i = lastOr + 1; i < nests.size(); i++) {
            parts.add((QFilter) nests.get(i)[1]);
        }
        return parts.toArray(new QFilter[0]);
    }

    /** True when the object satisfies the filter; a path through an entry matches when any row does. */
    public boolean test(DynamicObject obj) {
        return test(obj, Collections.emptyMap());
    }

    /** As {@link #test(DynamicObject)}, with entry paths bound to one row each (joined query rows). */
    public boolean test(DynamicObject obj, Map<String, DynamicObject> bound) {
        boolean r = testSelf(obj, bound);
        for (Object[] n : nests) {
            boolean o = ((QFilter) n[1]).test(obj, bound);
            r = "and".equals(n[0]) ? r && o : r || o;
        }
        return r;
    }

    /** True when every filter (null entries ignored) holds. */
    public static boolean testAll(QFilter[] filters, DynamicObject obj, Map<String, DynamicObject> bound) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(obj, bound)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject obj, Map<String, DynamicObject> bound) {
        List<Object> vals;
        if (property != null && ObjectConverter.isNumeric(property)) {
            vals = Collections.singletonList(ObjectConverter.toBigDecimal(property));
        } else {
            vals = new ArrayList<>();
            for (Object v : QueryEngine.resolve(obj, property, bound)) {
                vals.add(QueryEngine.plain(v));
            }
            if (vals.isEmpty()) {
                vals.add(null);
            }
        }
        for (Object v : vals) {
            if (matches(v)) {
                return true;
            }
        }
        return false;
    }

    private static Object nullAs(Object v, Object other) {
        if (v != null) {
            return v;
        }
        other = QueryEngine.plain(other);
        if (other instanceof Number) {
            return 0L;
        }
        if (other instanceof String) {
            return "";
        }
        if (other instanceof Boolean) {
            return Boolean.FALSE;
        }
        return null;
    }

    private static boolean eq(Object v, Object x) {
        Object a = nullAs(v, x);
        Object b = QueryEngine.plain(x);
        if (a == null || b == null) {
            return a == null && b == null;
        }
        try {
            return ObjectConverter.compare(a, b) == 0;
        } catch (RuntimeException e) {
            return a.toString().equals(b.toString());
        }
    }

    private static int cmp(Object v, Object x) {
        return ObjectConverter.compare(nullAs(v, x), QueryEngine.plain(x));
    }

    private boolean matches(Object v) {
        switch (cp) {
            case "=":
            case "==":
                return eq(v, value);
            case "!=":
            case "<>":
                return !eq(v, value);
            case ">":
                return nullAs(v, value) != null && cmp(v, value) > 0;
            case ">=":
                return nullAs(v, value) != null && cmp(v, value) >= 0;
            case "<":
                return nullAs(v, value) != null && cmp(v, value) < 0;
            case "<=":
                return nullAs(v, value) != null && cmp(v, value) <= 0;
            case "in":
                return inList(v);
            case "not in":
                return !inList(v);
            case "like":
                return v != null && like(v.toString(), String.valueOf(value));
            case "not like":
                return v != null && !like(v.toString(), String.valueOf(value));
            case "is null":
                return v == null;
            case "is not null":
                return v != null;
            case "ftlike":
                return v != null && v.toString().toLowerCase().contains(String.valueOf(value).toLowerCase().replace("%", ""));
            default:
                throw new UnsupportedOperationException("QFilter operator not supported: " + cp);
        }
    }

    private boolean inList(Object v) {
        for (Object x : values(value)) {
            if (eq(v, x)) {
                return true;
            }
        }
        return false;
    }

    static List<Object> values(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else if (value != null) {
            list.add(value);
        }
        return list;
    }

    static boolean like(String text, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                re.append(".*");
            } else if (c == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text).matches();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp);
        if (!cp.startsWith("is")) {
            Object v = value != null && value.getClass().isArray() ? values(value) : value;
            sb.append(' ').append(v instanceof String ? "'" + v + "'" : v);
        }
        for (Object[] n : nests) {
            sb.insert(0, '(').append(") ").append(n[0]).append(" (").append(n[1]).append(')');
        }
        return sb.toString();
    }
}
