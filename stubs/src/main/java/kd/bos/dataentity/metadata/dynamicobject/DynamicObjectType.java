// Stand-in for the host platform's dynamic entity type: only the members this project calls.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private DynamicObjectType parent;
    private String extendName;
    private boolean tree;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Number of the root entity this type belongs to (its own name for a root type). */
    public String getExtendName() {
        return extendName != null ? extendName : parent != null ? parent.getExtendName() : name;
    }

    public void setExtendName(String extendName) {
        this.extendName = extendName;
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
        p.setParent(this);
        if (itemType != null) {
            itemType.parent = this;
        }
        properties.add(p);
        return p;
    }

    public DynamicProperty addProperty(String name, String kind) {
        return addProperty(name, kind, null, null);
    }

    public void registerProperty(IDataEntityProperty p) {
        addProperty(p.getName(), p.getKind(), p instanceof DynamicProperty ? ((DynamicProperty) p).getBaseEntityId() : null,
                p instanceof DynamicProperty ? ((DynamicProperty) p).getItemType() : null);
    }

    /** Owner type of an entry/mulbasedata row type; null for a root type. */
    public DynamicObjectType getParent() {
        return parent;
    }

    public boolean isTree() {
        return tree;
    }

    public void setTree(boolean tree) {
        this.tree = tree;
    }

    public DynamicProperty getPrimaryKey() {
        return getProperty("id");
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
