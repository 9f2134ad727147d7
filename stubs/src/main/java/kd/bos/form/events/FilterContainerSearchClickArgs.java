// Stand-in for the host platform's filter panel search args: only the members this project calls.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.filter.SearchClickEvent;

/** The user pressed search in the list's filter panel; the event carries the filter values. */
public class FilterContainerSearchClickArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final SearchClickEvent searchClickEvent;

    public FilterContainerSearchClickArgs(SearchClickEvent searchClickEvent) {
        super(searchClickEvent.getSource());
        this.searchClickEvent = searchClickEvent;
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }
}
