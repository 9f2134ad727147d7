// Stand-in for the host platform's custom control event: only the members this project calls.
package kd.bos.form.events;

import java.util.EventObject;

/** A custom control (key) raised an event by name with its argument text. */
public class CustomEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private String key;
    private String eventName;
    private String eventArgs;

    public CustomEventArgs(Object source) {
        super(source);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getEventArgs() {
        return eventArgs;
    }

    public void setEventArgs(String eventArgs) {
        this.eventArgs = eventArgs;
    }
}
