// Stand-in for the host platform's control filter: only the members this project calls.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** The values chosen in a filter column that is not bound to an entity field (the plug-ins turn them into filters). */
public class ControlFilter {
    private final String fieldName;
    private List<Object> value = new ArrayList<>();

    public ControlFilter(String fieldName, List<Object> value) {
        this.fieldName = fieldName;
        setValue(value);
    }

    /** The chosen values (as the user chose them, usually strings). */
    public List<Object> getValue() {
        return value;
    }

    public void setValue(List<Object> value) {
        this.value = value == null ? new ArrayList<>() : new ArrayList<>(value);
    }

    @Override
    public String toString() {
        return fieldName + "=" + value;
    }
}
