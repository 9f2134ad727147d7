// Stand-in for the host platform's per-locale rows of a multilingual field: only the members this project calls.
package kd.bos.dataentity.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** One row per locale with "localeid" and the field's text under the field name. */
public class LocaleDynamicObjectCollection extends DynamicObjectCollection {
    public LocaleDynamicObjectCollection(DynamicObjectType type, Object parent) {
        super(type, parent);
    }

    /** Rows of a multilingual field value: one row per locale of the text. */
    public static LocaleDynamicObjectCollection of(String fieldName, ILocaleString text) {
        DynamicObjectType t = new DynamicObjectType(fieldName + "_l");
        t.addProperty("localeid", "string");
        t.addProperty(fieldName, "string");
        LocaleDynamicObjectCollection col = new LocaleDynamicObjectCollection(t, null);
        if (text != null) {
            for (Map.Entry<String, String> e : text.entrySet()) {
                DynamicObject row = col.addNew();
                row.set("localeid", e.getKey());
                row.set(fieldName, e.getValue());
            }
        }
        return col;
    }

    public IDataEntityProperty getLocaleIdProperty() {
        return getDynamicObjectType().getProperty("localeid");
    }

    /** The current locale id (the locale whose text is read and written by default). */
    public Object getCurrentLocaleValue(IDataEntityProperty localeIdProperty) {
        return LocaleString.getCurrentLocale();
    }
}
