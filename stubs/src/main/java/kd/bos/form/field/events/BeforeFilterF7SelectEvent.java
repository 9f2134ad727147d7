// Stand-in for the host platform's filter panel F7 event: only the members this project calls.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * The user opens the picker of a filter panel column: the column's field name, the picker list about to open,
 * and the filters the plug-ins add to it; cancel stops the picker.
 */
public class BeforeFilterF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private String fieldName;
    private ListShowParameter formShowParameter;
    private final List<QFilter> customQFilters = new ArrayList<>();
    private boolean cancel;

    public BeforeFilterF7SelectEvent(Object source) {
        super(source);
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public ListShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public void setFormShowParameter(ListShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    /** Adds a filter to the picker list. */
    public void addCustomQFilter(QFilter filter) {
        if (filter != null) {
            customQFilters.add(filter);
        }
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
