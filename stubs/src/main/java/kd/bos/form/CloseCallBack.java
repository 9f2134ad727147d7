// Stand-in for the host platform's close callback descriptor: only the members this project calls.
package kd.bos.form;

/** Names the plug-in (or its class) and action id that receive closedCallBack when a shown form closes. */
public class CloseCallBack {
    private Object plugin;
    private String className;
    private String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.className = plugin == null ? null : plugin.getClass().getName();
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }
}
