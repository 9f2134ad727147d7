// Stand-in for the host platform's before-detail event of a basedata field: only the members this project calls.
package kd.bos.form.field.events;

import java.util.EventObject;

/** The detail form of the record chosen in a basedata field (pkId) is about to open; cancel stops it. */
public class BeforeF7ViewDetailEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private Object pkId;
    private boolean cancel;

    public BeforeF7ViewDetailEvent(Object source) {
        super(source);
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
