// Stand-in for the host platform's dynamic entity type: only the members this project calls.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.DataEntityPropertyCollection;

public class DynamicObjectType {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private boolean tree;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public DynamicProperty addProperty(String name, String kind, String baseEntityId, DynamicObjectType itemType) {
        DynamicProperty old = getProperty(name);
        if (old != null && old.getName().equals(name)) {
            properties.remove(old);
        }
        DynamicProperty p = new DynamicProperty(name, kind, baseEntityId, itemType);
        properties.add(p);
        return p;
    }

    public DynamicProperty addProperty(String name, String kind) {
        return addProperty(name, kind, null, null);
    }

    public boolean isTree() {
        return tree;
    }

    public void setTree(boolean tree) {
        this.tree = tree;
    }
}
