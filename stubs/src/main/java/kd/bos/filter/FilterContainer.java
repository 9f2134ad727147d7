// Stand-in for the host platform's list filter panel: only the members this project calls.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

/**
 * The filter panel of a list. Its items are two grids: item 0 shows the scheme filter columns, item 1 the
 * common filter columns. The context holds the values of columns that are not entity fields.
 */
public class FilterContainer extends Control {
    private final List<Control> items = new ArrayList<>();
    private final FilterContainerContext context = new FilterContainerContext();

    public FilterContainer() {
    }

    public List<Control> getItems() {
        return items;
    }

    public FilterContainerContext getContext() {
        return context;
    }
}
