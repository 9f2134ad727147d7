// Stand-in for the host platform's form operation: only the members this project calls.
package kd.bos.form.operate;

import kd.bos.form.IFormView;

/** The operation being run on a form: the source of before/afterDoOperation. */
public class FormOperate extends AbstractOperate {
    public FormOperate() {
    }

    public FormOperate(String operateKey, String operationType, IFormView view) {
        super(operateKey, operationType, view);
    }
}
