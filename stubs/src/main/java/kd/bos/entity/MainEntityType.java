// Stand-in for the host platform's root entity type of a form/bill: only the members this project calls.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private final List<String> plugins = new ArrayList<>();
    private String formType = "bill";
    private String appId;

    public MainEntityType(String name) {
        super(name);
    }

    /** Plug-in class names attached to the form, in firing order. */
    public List<String> getPlugins() {
        return plugins;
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
}
