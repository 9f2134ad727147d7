// Stand-in for the host platform's field editor control: only the members this project calls.
package kd.bos.form.field;

import kd.bos.form.control.Control;

/** The editor of a field (its key is the field name); it keeps whether input is required. */
public class FieldEdit extends Control {
    private boolean mustInput;

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
