// Stand-in for the host platform's before-close event: only the members this project calls.
package kd.bos.form.events;

import java.util.EventObject;

/** The form is about to close (the host does not check the data for changes). */
public class BeforeClosedEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public void setCheckDataChange(boolean checkDataChange) {
    }
}
