// Stand-in for the host platform's toolbar item click event: only the members this project calls.
package kd.bos.form.control.events;

import java.util.EventObject;

/** A toolbar item was clicked. */
public class ItemClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public ItemClickEvent(Object source) {
        super(source);
    }
}
