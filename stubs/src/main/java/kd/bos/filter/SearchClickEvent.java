// Stand-in for the host platform's filter panel search event: only the members this project calls.
package kd.bos.filter;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The user pressed search in the filter panel. Filter values: "filter" -> common filter rows, "customfilter" ->
 * custom filter rows; each row maps "FieldName", "Compare" and "Value" to lists of values.
 */
public class SearchClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, List<Map<String, List<Object>>>> filterValues;

    public SearchClickEvent(Object source, Map<String, List<Map<String, List<Object>>>> filterValues) {
        super(source);
        this.filterValues = filterValues == null ? new LinkedHashMap<>() : filterValues;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }
}
