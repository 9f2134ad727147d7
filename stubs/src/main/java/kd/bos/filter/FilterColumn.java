// Stand-in for the host platform's list filter column: only the members this project calls.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboItem;

/**
 * A column of a list's filter panel: the field it filters, its options and its default values.
 */
public class FilterColumn extends Control {
    private String fieldName;
    private List<Object> defaultValues = new ArrayList<>();
    private List<ComboItem> comboItems = new ArrayList<>();
    private boolean entityField = true;
    private boolean multi;

    public FilterColumn() {
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
        if (getKey() == null) {
            setKey(fieldName);
        }
    }

    public void setCaption(LocaleString caption) {
    }

    /** The first default value, or null. */
    public Object getDefaultValue() {
        return defaultValues.isEmpty() ? null : defaultValues.get(0);
    }

    /** One default value (replaces the previous defaults; null clears them). */
    public void setDefaultValue(String value) {
        defaultValues = new ArrayList<>();
        if (value != null) {
            defaultValues.add(value);
        }
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    /** Several default values (replace the previous defaults). */
    public void setDefaultValues(Object... values) {
        defaultValues = values == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(values));
    }

    public void setConstantDefaultValue(String constantDefaultValue) {
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems == null ? new ArrayList<>() : comboItems;
    }

    public void setMustInput(boolean mustInput) {
    }

    /** False when the column is not bound to a field of the listed entity (its values reach the plug-ins only). */
    public boolean isEntityField() {
        return entityField;
    }

    public void setEntityField(boolean entityField) {
        this.entityField = entityField;
    }

    public boolean isMulti() {
        return multi;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append('[').append(fieldName);
        if (!defaultValues.isEmpty()) {
            sb.append(", default=").append(defaultValues);
        }
        if (!comboItems.isEmpty()) {
            sb.append(", items=").append(comboItems);
        }
        return sb.append(']').toString();
    }
}
