// Stand-in for the host platform's basedata field editor: only the members this project calls.
package kd.bos.form.field;

import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailListener;

/**
 * The editor of a basedata field. Its listeners get beforeF7Select before the picker opens and
 * beforeF7ViewDetail before the detail of the chosen record opens.
 */
public class BasedataEdit extends FieldEdit {

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        addListener(listener);
    }

    public void addBeforeF7ViewDetailListener(BeforeF7ViewDetailListener listener) {
        addListener(listener);
    }
}
