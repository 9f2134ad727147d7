// Stand-in for the host platform's search box control: only the members this project calls.
package kd.bos.form.control;

import kd.bos.form.control.events.SearchEnterListener;

/** A search box; its listeners get search(SearchEnterEvent) when the user presses enter. */
public class Search extends Control {

    public void addEnterListener(SearchEnterListener listener) {
        addListener(listener);
    }
}
