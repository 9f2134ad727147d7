// Stand-in for the host platform's form control: only the members this project calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ClickListener;

/**
 * A control of a form, known by its key. Listeners added through the addXxxListener methods are kept
 * in one list; the runtime hands each event to the listeners that accept it.
 */
public class Control {
    protected final List<Object> listeners = new ArrayList<>();
    private String key;

    public Control() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<Object> getListeners() {
        return listeners;
    }

    /** The listener gets click(EventObject) when the user clicks this control. */
    public void addClickListener(ClickListener listener) {
        addListener(listener);
    }

    /** Adds the listener once. */
    protected void addListener(Object listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
}
