// Stand-in for the host platform's root entity type of a form/bill: only the members this project calls.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private final List<String> plugins = new ArrayList<>();
    private final List<String> listPlugins = new ArrayList<>();
    private final Map<String, String> controls = new LinkedHashMap<>();
    private final Map<String, String> operations = new LinkedHashMap<>();
    private String formType = "bill";
    private String appId;
    private String table;

    public MainEntityType(String name) {
        super(name);
    }

    /** Plug-in class names attached to the form, in firing order. */
    public List<String> getPlugins() {
        return plugins;
    }

    /** Plug-in class names attached to the entity's list form, in firing order. */
    public List<String> getListPlugins() {
        return listPlugins;
    }

    /** Controls that are not fields: key -> simple class name (e.g. "orgtree" -> "TreeView"). */
    public Map<String, String> getControls() {
        return controls;
    }

    /** Operations whose work the host does: key -> "type" or "type:entry" (save, submit, delete, newentry...). */
    public Map<String, String> getOperations() {
        return operations;
    }

    /** "bill", "list", "form" or "base". */
    public String getFormType() {
        return formType;
    }

    public void setFormType(String formType) {
        this.formType = formType;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The entity whose records this one shows (metadata "table": a view of another entity), else null. */
    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }
}
