// Stand-in for the host platform's form view: only the members this project calls.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;

/** An open form: its model, controls, page cache, show parameter, and what it was asked to show. */
public interface IFormView {
    IDataModel getModel();

    /** Number of the entity the form edits (the form id). */
    String getEntityId();

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    /** The control of the key (created on first use, then cached); the caller's type is its class. */
    <T> T getControl(String key);

    /** The view that showed this one, or null. */
    IFormView getParentView();

    void showForm(FormShowParameter parameter);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
                     ConfirmCallBackListener listener);

    /** Runs the operation of the key on this form (beforeDoOperation, the work, afterDoOperation). */
    boolean invokeOperation(String operateKey);

    void returnDataToParent(Object data);

    void close();

    void updateView();

    void updateView(String key);

    void updateView(String key, int rowIndex);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int rowIndex, String... keys);

    void updateControlMetadata(String key, Map<String, Object> properties);

    void download(String url);
}
