// Stand-in for the host platform's bill plug-in base: only the members this project calls.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Base of plug-ins on bill (edit) forms; the events are those of a form. */
public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
