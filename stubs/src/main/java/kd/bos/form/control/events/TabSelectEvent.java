// Stand-in for the host platform's tab select event: only the members this project calls.
package kd.bos.form.control.events;

import java.util.EventObject;

/** A tab page was selected; the tab key names the page. */
public class TabSelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private String tabKey;

    public TabSelectEvent(Object source) {
        super(source);
    }

    public String getTabKey() {
        return tabKey;
    }

    public void setTabKey(String tabKey) {
        this.tabKey = tabKey;
    }
}
