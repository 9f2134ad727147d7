// Stand-in for the host platform's before-close event: only the members this project calls.
package kd.bos.form.events;

import java.util.EventObject;

/**
 * The form is about to close. checkDataChange asks the host to compare the data and prompt about unsaved
 * changes; cancel keeps the form open.
 */
public class BeforeClosedEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean checkDataChange;
    private boolean cancel;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCheckDataChange() {
        return checkDataChange;
    }

    public void setCheckDataChange(boolean checkDataChange) {
        this.checkDataChange = checkDataChange;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
