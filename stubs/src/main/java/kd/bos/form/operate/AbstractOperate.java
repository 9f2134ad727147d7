// Stand-in for the host platform's operation base: only the members this project calls.
package kd.bos.form.operate;

/** Key (as the form names it) of an operation on a view. */
public abstract class AbstractOperate {
    private final String operateKey;

    protected AbstractOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
