// Stand-in for the host platform's closed-callback event: only the members this project calls.
package kd.bos.form.events;

import java.util.EventObject;

/** A form this one showed has closed: the action id of its close callback and the data it returned. */
public class ClosedCallBackEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private String actionId;
    private Object returnData;

    public ClosedCallBackEvent(Object source) {
        super(source);
    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public Object getReturnData() {
        return returnData;
    }

    public void setReturnData(Object returnData) {
        this.returnData = returnData;
    }
}
