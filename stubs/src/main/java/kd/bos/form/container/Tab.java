// Stand-in for the host platform's tab container: only the members this project calls.
package kd.bos.form.container;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectListener;

/** A tab container; its listeners get tabSelected when the user selects a page. */
public class Tab extends Control {

    public void addTabSelectListener(TabSelectListener listener) {
        addListener(listener);
    }
}
