// Stand-in for the host platform's custom control event: only the members this project calls.
package kd.bos.form.events;

import java.util.EventObject;

/** A custom control (key) raised an event by name with its argument text. */
public class CustomEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public CustomEventArgs(Object source) {
        super(source);
    }
}
