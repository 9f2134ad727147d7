// Stand-in for the host platform's after-operation event: only the members this project calls.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.operate.result.OperationResult;

/** An operation has run; the source is the operation (a FormOperate), with its key and result. */
public class AfterDoOperationEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private String operateKey;
    private OperationResult operationResult;

    public AfterDoOperationEventArgs(Object source) {
        super(source);
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }
}
