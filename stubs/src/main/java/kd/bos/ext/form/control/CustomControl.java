// Stand-in for the host platform's custom (client-drawn) control: only the members this project calls.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

/** A control drawn by its own client code (e.g. a gantt chart); it keeps the data the plug-in sends it. */
public class CustomControl extends Control {
    private Object data;

    public void setData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
