// Stand-in for the host platform's button control: only the members this project calls.
package kd.bos.form.control;

/** A button; click listeners come from Control.addClickListener. */
public class Button extends Control {
}
