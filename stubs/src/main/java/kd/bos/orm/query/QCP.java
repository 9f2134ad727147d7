// Stand-in for the host platform's filter comparison operators: only the members this project calls.
package kd.bos.orm.query;

public final class QCP {
    public static final String equals = "=";
    public static final String in = "in";
    public static final String is_null = "is null";

    private QCP() {
    }
}
