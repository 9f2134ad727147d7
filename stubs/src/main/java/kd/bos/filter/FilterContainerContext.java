// Stand-in for the host platform's filter panel context: only the members this project calls.
package kd.bos.filter;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.filter.ControlFilter;

/** What the filter panel currently holds besides query filters: values of columns not bound to entity fields. */
public class FilterContainerContext {
    private final Map<String, ControlFilter> controlFiltersMap = new LinkedHashMap<>();

    /** Field name -> chosen values, for the columns that are not entity fields. */
    public Map<String, ControlFilter> getControlFiltersMap() {
        return controlFiltersMap;
    }
}
