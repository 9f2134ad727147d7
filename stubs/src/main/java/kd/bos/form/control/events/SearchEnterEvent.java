// Stand-in for the host platform's search enter event: only the members this project calls.
package kd.bos.form.control.events;

import java.util.EventObject;

/** Enter was pressed in a search box (the source); the text typed comes with it. */
public class SearchEnterEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private String text;

    public SearchEnterEvent(Object source) {
        super(source);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
