// Stand-in for the host platform's click listener: only the members this project calls.
package kd.bos.form.control.events;

import java.util.EventObject;

/** Gets click with the clicked control as the event source. */
public interface ClickListener {
    void click(EventObject evt);
}
