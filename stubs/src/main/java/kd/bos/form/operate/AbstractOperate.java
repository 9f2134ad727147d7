// Stand-in for the host platform's operation base: only the members this project calls.
package kd.bos.form.operate;

import kd.bos.form.IFormView;

/** Key (as the form names it) and type (save, submit, delete, newentry...) of an operation on a view. */
public abstract class AbstractOperate {
    private String operateKey;
    private String operationType;
    private IFormView view;

    protected AbstractOperate() {
    }

    protected AbstractOperate(String operateKey, String operationType, IFormView view) {
        this.operateKey = operateKey;
        this.operationType = operationType;
        this.view = view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    /** Same as the operate key: the key of the button or menu item that ran it. */
    public String getKey() {
        return operateKey;
    }

    public String getType() {
        return operationType;
    }

    public void setType(String operationType) {
        this.operationType = operationType;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
