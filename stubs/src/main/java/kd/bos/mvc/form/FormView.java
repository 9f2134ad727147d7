// Stand-in for the host platform's form view: only the members this project calls, plus what a run reads.
package kd.bos.mvc.form;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormRuntime;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * An open form. It holds the model, the controls (by key), the page cache, the show parameter and the
 * plug-ins, and records what the plug-ins asked of it (forms shown, messages, operations, visibility...)
 * in public fields so that a run or a test can read them.
 */
public class FormView implements IFormView {
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control", "kd.bos.form.field",
        "kd.bos.form.container", "kd.bos.ext.form.control", "kd.bos.filter"};

    /** Every form this view was asked to show, in order. */
    public final List<FormShowParameter> shownForms = new ArrayList<>();
    /** Every message, notification and confirm text, prefixed by its kind ("tip: ...", "confirm[id]: ..."). */
    public final List<String> messages = new ArrayList<>();
    /** Keys of the operations invoked through invokeOperation or run by the host, in order. */
    public final List<String> invokedOperations = new ArrayList<>();
    /** Confirms still waiting for an answer: callback id -> listener. */
    public final Map<String, ConfirmCallBackListener> pendingConfirms = new LinkedHashMap<>();
    /** Last visibility set per control key. */
    public final Map<String, Boolean> visibility = new LinkedHashMap<>();
    /** Last enable state set per control key ("key" for the whole field, "key[row]" for one row). */
    public final Map<String, Boolean> enabled = new LinkedHashMap<>();
    /** Metadata updates per control key (the last map given). */
    public final Map<String, Map<String, Object>> controlMetadata = new LinkedHashMap<>();
    /** Keys refreshed through updateView ("" for the whole form, "key[row]" for a cell). */
    public final List<String> updatedViews = new ArrayList<>();
    /** URLs handed to the browser for download. */
    public final List<String> downloads = new ArrayList<>();
    public boolean closed;
    public Object returnedData;

    private final FormShowParameter formShowParameter;
    private final MainEntityType entityType;
    private final IDataModel model;
    private final IPageCache pageCache = new PageCache();
    private final Map<String, Object> controls = new LinkedHashMap<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final String pageId;
    private IFormView parentView;

    public FormView(FormShowParameter formShowParameter, MainEntityType entityType, IDataModel model) {
        this.formShowParameter = formShowParameter;
        this.entityType = entityType;
        this.model = model;
        if (formShowParameter.getPageId() == null) {
            formShowParameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        this.pageId = formShowParameter.getPageId();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    @Override
    public String getEntityId() {
        return formShowParameter.getFormId();
    }

    public String getPageId() {
        return pageId;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    /** The plug-in instances of the form, in firing order. */
    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    /** The controls created so far, by key. */
    public Map<String, Object> getControls() {
        return controls;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        Object control = controls.get(key);
        if (control == null) {
            control = createControl(key);
            controls.put(key, control);
        }
        return (T) control;
    }

    /**
     * The control class named for the key: from the metadata "controls", else by the field kind (basedata and
     * mulbasedata -> BasedataEdit, date -> DateEdit, entry -> EntryGrid / TreeEntryGrid / SubEntryGrid, other
     * fields -> FieldEdit), else a plain Control. The instance gets its key.
     */
    protected Object createControl(String key) {
        String className = controlClassName(key);
        Object control = instantiate(className);
        if (control == null) {
            control = instantiate("Control");
        }
        if (control == null) {
            throw new IllegalStateException("No control class " + className + " for " + key);
        }
        invoke(control, "setKey", String.class, key);
        return control;
    }

    protected String controlClassName(String key) {
        if (entityType != null && entityType.getControls().containsKey(key)) {
            return entityType.getControls().get(key);
        }
        DynamicProperty p = model instanceof FormDataModel ? ((FormDataModel) model).getProperty(key)
            : entityType == null ? null : entityType.getProperty(key);
        if (p == null) {
            return "Control";
        }
        switch (p.getKind()) {
            case "basedata":
            case "mulbasedata":
                return "BasedataEdit";
            case "date":
                return "DateEdit";
            case "entry":
                if (p.getItemType() != null && p.getItemType().isTree()) {
                    return "TreeEntryGrid";
                }
                boolean sub = model instanceof FormDataModel && ((FormDataModel) model).getOwnerEntry(key) != null;
                return sub ? "SubEntryGrid" : "EntryGrid";
            default:
                return "FieldEdit";
        }
    }

    private static Object instantiate(String simpleName) {
        for (String pkg : CONTROL_PACKAGES) {
            try {
                Class<?> c = Class.forName(pkg + "." + simpleName);
                return c.getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create control " + pkg + "." + simpleName, e);
            }
        }
        return null;
    }

    private static void invoke(Object target, String name, Class<?> paramType, Object arg) {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == 1
                    && m.getParameterTypes()[0].isAssignableFrom(paramType)) {
                try {
                    m.invoke(target, arg);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                return;
            }
        }
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        parameter.setParentPageId(pageId);
        if (parameter.getAppId() == null) {
            parameter.setAppId(formShowParameter.getAppId());
        }
        shownForms.add(parameter);
    }

    @Override
    public void showMessage(String message) {
        messages.add("message: " + message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        messages.add("message: " + message + (detail == null || detail.isEmpty() ? "" : " (" + detail + ")"));
    }

    @Override
    public void showTipNotification(String message) {
        messages.add("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add("success: " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
                            ConfirmCallBackListener listener) {
        String id = listener == null ? null : listener.getCallBackId();
        if (id != null) {
            pendingConfirms.put(id, listener);
        }
        messages.add("confirm[" + id + "]: " + message + (detail == null || detail.isEmpty() ? "" : " (" + detail + ")"));
    }

    @Override
    public boolean invokeOperation(String operateKey) {
        return FormRuntime.op(this, operateKey);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnedData = data;
    }

    /** Closes the form: beforeClosed to the plug-ins, then the caller's close callback gets the returned data. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        FormRuntime.beforeClose(this);
        closed = true;
        FormRuntime.notifyParentOfClose(this);
    }

    @Override
    public void updateView() {
        updatedViews.add("");
    }

    @Override
    public void updateView(String key) {
        updatedViews.add(key);
    }

    @Override
    public void updateView(String key, int rowIndex) {
        updatedViews.add(key + "[" + rowIndex + "]");
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            visibility.put(key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            enabled.put(key + "[" + rowIndex + "]", enable);
        }
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> properties) {
        controlMetadata.put(key, properties);
    }

    @Override
    public void download(String url) {
        downloads.add(url);
    }
}
