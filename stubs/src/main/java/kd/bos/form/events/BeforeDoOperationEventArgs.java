// Stand-in for the host platform's before-operation event: only the members this project calls.
package kd.bos.form.events;

import java.util.EventObject;

/** An operation is about to run; the source is the operation (a FormOperate). Cancel stops it. */
public class BeforeDoOperationEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean cancel;

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
