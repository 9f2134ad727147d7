// Stand-in for the host platform's before-picker event of a basedata field: only the members this project calls.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;

/**
 * The picker of a basedata field (the source is its editor) is about to open. Listeners read the field,
 * narrow the prepared list parameter, or cancel to open their own picker.
 * sourceMethod is "click" for the picker button, other values for typing in the cell.
 */
public class BeforeF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private IDataEntityProperty property;
    private FormShowParameter formShowParameter;
    private String sourceMethod = "click";
    private boolean cancel;

    public BeforeF7SelectEvent(Object source) {
        super(source);
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public void setProperty(IDataEntityProperty property) {
        this.property = property;
    }

    /** The picker's show parameter (a list parameter for basedata pickers). */
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public void setFormShowParameter(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    public String getSourceMethod() {
        return sourceMethod;
    }

    public void setSourceMethod(String sourceMethod) {
        this.sourceMethod = sourceMethod;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
