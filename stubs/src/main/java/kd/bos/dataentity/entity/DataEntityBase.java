// Stand-in for the host platform's base data entity: only the members this project calls.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    public abstract Object get(String name);

    /** Value of "id" (0L for an object that has none yet). */
    public Object getPkValue() {
        Object v = get("id");
        return v == null ? Long.valueOf(0L) : v;
    }
}
