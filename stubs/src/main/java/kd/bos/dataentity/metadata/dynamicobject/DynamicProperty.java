// Stand-in for the host platform's dynamic property: only the members this project calls.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String kind;
    private final String baseEntityId;
    private final DynamicObjectType itemType;
    private Object defaultValue;

    /** kind: string, localestring, long, int, decimal, date, boolean, basedata, mulbasedata, entry.
     *  baseEntityId: referenced entity of basedata/mulbasedata; itemType: row type of entry/mulbasedata. */
    public DynamicProperty(String name, String kind, String baseEntityId, DynamicObjectType itemType) {
        this.name = name;
        this.kind = kind == null ? "string" : kind.toLowerCase();
        this.baseEntityId = baseEntityId;
        this.itemType = itemType;
    }

    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public boolean isBasedata() {
        return "basedata".equals(kind);
    }

    public boolean isCollection() {
        return "entry".equals(kind) || "mulbasedata".equals(kind);
    }

    public boolean isEntry() {
        return "entry".equals(kind);
    }

    /** The metadata's "default" of the field. */
    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** Default value of a fresh object: the metadata's "default", else the kind's. */
    public Object defaultValue() {
        if (defaultValue != null) {
            return defaultValue;
        }
        switch (kind) {
            case "long": return 0L;
            case "int": return 0;
            case "decimal": return java.math.BigDecimal.ZERO;
            case "boolean": return Boolean.FALSE;
            case "string": return "";
            default: return null;
        }
    }
}
