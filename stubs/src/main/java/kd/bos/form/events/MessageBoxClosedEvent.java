// Stand-in for the host platform's message box closed event: only the members this project calls.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.MessageBoxResult;

/** A confirm box closed: the callback id it was shown with and the button the user chose. */
public class MessageBoxClosedEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private String callBackId;
    private MessageBoxResult result;

    public MessageBoxClosedEvent(Object source) {
        super(source);
    }

    public String getCallBackId() {
        return callBackId;
    }

    public void setCallBackId(String callBackId) {
        this.callBackId = callBackId;
    }

    public MessageBoxResult getResult() {
        return result;
    }

    public void setResult(MessageBoxResult result) {
        this.result = result;
    }
}
