// Stand-in for the host platform's list cache: only the members this project calls.
package kd.bos.list;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import kd.bos.form.IPageCache;

/**
 * The list's cached state kept with a view's page cache: the filter parameter the list last loaded with
 * (the runtime stores it on every load).
 */
public class ListCache {
    private static final Map<IPageCache, ListFilterParameter> FILTERS = Collections.synchronizedMap(new WeakHashMap<>());
    private final IPageCache pageCache;

    public ListCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    /** The filter parameter stored for this page (an empty one when none was stored yet). */
    public ListFilterParameter getListViewFilterParameter() {
        ListFilterParameter p = FILTERS.get(pageCache);
        return p == null ? new ListFilterParameter() : p;
    }

    public void setListViewFilterParameter(ListFilterParameter parameter) {
        FILTERS.put(pageCache, parameter);
    }
}
