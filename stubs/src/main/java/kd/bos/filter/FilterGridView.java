// Stand-in for the host platform's filter grid of a filter panel: only the members this project calls.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.form.control.Control;

/** One grid of the filter panel; its items are the filter columns it shows (a live view of the column list). */
public class FilterGridView extends Control {
    private List<Control> items = new ArrayList<>();

    public FilterGridView() {
    }

    public List<Control> getItems() {
        return items;
    }

    /** Shows these columns (later changes to the list are seen). */
    public void setColumns(List<? extends FilterColumn> columns) {
        this.items = Collections.unmodifiableList(columns);
    }
}
