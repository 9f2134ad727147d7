// Stand-in for the host platform's form operation: only the members this project calls.
package kd.bos.form.operate;

/** The operation being run on a form: the source of before/afterDoOperation. */
public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey) {
        super(operateKey);
    }
}
