// Stand-in for the host platform's filter panel init event: only the members this project calls.
package kd.bos.filter;

import java.util.EventObject;
import java.util.List;

/** The filter panel is being built: its common filter columns (a live list the plug-ins change). */
public class FilterContainerInitEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<FilterColumn> commonFilterColumns;

    public FilterContainerInitEvent(Object source, List<FilterColumn> commonFilterColumns) {
        super(source);
        this.commonFilterColumns = commonFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }
}
