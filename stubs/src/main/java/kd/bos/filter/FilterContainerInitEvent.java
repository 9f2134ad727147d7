// Stand-in for the host platform's filter panel init event: only the members this project calls.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

/** The filter panel is being built: its common and scheme filter columns (live lists the plug-ins change). */
public class FilterContainerInitEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<FilterColumn> commonFilterColumns;
    private final List<FilterColumn> schemeFilterColumns;

    public FilterContainerInitEvent(Object source) {
        this(source, new ArrayList<>(), new ArrayList<>());
    }

    public FilterContainerInitEvent(Object source, List<FilterColumn> commonFilterColumns,
                                    List<FilterColumn> schemeFilterColumns) {
        super(source);
        this.commonFilterColumns = commonFilterColumns;
        this.schemeFilterColumns = schemeFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }
}
