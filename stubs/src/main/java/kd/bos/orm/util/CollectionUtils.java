// Stand-in for the host platform's ORM collection helpers: only the members this project calls.
package kd.bos.orm.util;

import java.util.Collection;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
