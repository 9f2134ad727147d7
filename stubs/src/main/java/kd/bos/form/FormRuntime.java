// Stand-in for the host platform's form runtime: opens forms and fires the plug-in events the host fires.
package kd.bos.form;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;

/**
 * Does the host's part for a form: opens it (plug-ins from the metadata "plugins", then initialize,
 * registerListener, afterCreateNewData or afterLoadData, beforeBindData, afterBindData) and turns user actions
 * into the events the plug-ins handle. A KDBizException thrown by a plug-in is shown as an error message.
 */
public final class FormRuntime {
    private static final Map<String, FormView> VIEWS = new LinkedHashMap<>();
    private static final Pattern ENTRY_OP = Pattern.compile("^(new|add|insert|delete|del)([a-z0-9_]*entry[a-z0-9_]*)$");

    private FormRuntime() {
    }

    /** Open views by page id. */
    public static synchronized FormView getView(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    public static synchronized void register(FormView view) {
        VIEWS.put(view.getPageId(), view);
    }

    /** Forgets every open view. */
    public static synchronized void clear() {
        VIEWS.clear();
    }

    /** Opens the form on the stored record pk (edit), or on new data when pk is null. */
    public static FormView open(String formId, Object pk) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        FormShowParameter p;
        if ("bill".equals(type.getFormType())) {
            p = new BillShowParameter();
        } else if ("base".equals(type.getFormType())) {
            p = new BaseShowParameter();
        } else {
            p = new FormShowParameter();
        }
        p.setFormId(formId);
        p.setPkId(pk);
        p.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        return open(p);
    }

    /** Opens the form the parameter names, as a child of the view whose page id is its parent page id. */
    public static FormView open(FormShowParameter p) {
        String formId = p.getFormId();
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        if (p.getAppId() == null) {
            p.setAppId(type.getAppId());
        }
        FormDataModel model = new FormDataModel(type);
        DynamicObject data = null;
        Object pk = p.getPkId();
        if (pk != null && !"".equals(pk.toString()) && !"0".equals(pk.toString())) {
            data = MemoryStore.load(formId, pk);
            if (data == null) {
                throw new IllegalArgumentException("No " + formId + " record with id " + pk);
            }
            model.setDataEntity(data);
        } else {
            model.createNewData();
            Object parent = Boolean.TRUE.equals(p.getCustomParam("iscopy")) ? p.getCustomParam("parentBillId") : null;
            if (parent != null && MemoryStore.load(formId, parent) != null) { // a copy: a new draft (status A) with the parent's values
                DynamicObject copy = MemoryStore.load(formId, parent).copy();
                copy.getDataEntityState().setFromDatabase(false);
                copy.set("id", 0L);
                if (copy.containsProperty("billstatus")) {
                    copy.set("billstatus", "A");
                }
                model.setDataEntity(copy);
            }
        }
        FormView view = new FormView(p, type, model);
        view.setParentView(getView(p.getParentPageId()));
        register(view);
        model.setChangeListener(args -> fire(view, pl -> pl.propertyChanged(args)));
        attach(view, type.getPlugins());
        start(view, data != null);
        return view;
    }

    /** Creates the plug-ins (public no-arg constructors) and gives each the view. */
    public static void attach(FormView view, List<String> classNames) {
        for (String name : classNames) {
            try {
                Object o = Class.forName(name).getDeclaredConstructor().newInstance();
                AbstractFormPlugin plugin = (AbstractFormPlugin) o;
                plugin.setView(view);
                view.getPlugins().add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plug-in " + name, e);
            }
        }
    }

    /** initialize, registerListener, afterLoadData or afterCreateNewData, beforeBindData, afterBindData. */
    public static void start(FormView view, boolean loaded) {
        EventObject e = new EventObject(view);
        fire(view, AbstractFormPlugin::initialize);
        fire(view, pl -> pl.registerListener(e));
        if (loaded) {
            fire(view, pl -> pl.afterLoadData(e));
        } else {
            fire(view, pl -> pl.afterCreateNewData(e));
        }
        fire(view, pl -> pl.beforeBindData(e));
        fire(view, pl -> pl.afterBindData(e));
        view.getModel().setDataChanged(false);
    }

    /** Runs the event on every plug-in in order; a KDBizException stops it and becomes an error message. */
    public static boolean fire(FormView view, Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            if (!fireOne(view, plugin, event)) {
                return false;
            }
        }
        return true;
    }

    private static boolean fireOne(FormView view, AbstractFormPlugin plugin, Consumer<AbstractFormPlugin> event) {
        try {
            event.accept(plugin);
            return true;
        } catch (KDBizException e) {
            view.messages.add("error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Calls the listener's public one-argument method of that name that takes the event (found on its public
     * interfaces first, so lambdas work). Returns false when the listener has no such method.
     */
    public static boolean dispatch(Object listener, String methodName, Object event) {
        Method m = findMethod(listener.getClass(), methodName, event, new IdentityHashMap<>());
        if (m == null) {
            return false;
        }
        try {
            if (!Modifier.isPublic(m.getDeclaringClass().getModifiers())) {
                m.setAccessible(true);
            }
            m.invoke(listener, event);
            return true;
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Method findMethod(Class<?> c, String name, Object event, IdentityHashMap<Class<?>, Boolean> seen) {
        if (c == null || seen.put(c, Boolean.TRUE) != null) {
            return null;
        }
        for (Class<?> i : c.getInterfaces()) {
            Method m = findMethod(i, name, event, seen);
            if (m != null) {
                return m;
            }
        }
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == 1 && Modifier.isPublic(m.getModifiers())
                    && (event == null || m.getParameterTypes()[0].isInstance(event))) {
                return m;
            }
        }
        return findMethod(c.getSuperclass(), name, event, seen);
    }

    /** The listeners registered on a control (its getListeners()). */
    @SuppressWarnings("unchecked")
    public static List<Object> listenersOf(Object control) {
        if (control == null) {
            return new ArrayList<>();
        }
        try {
            Object l = control.getClass().getMethod("getListeners").invoke(control);
            return l instanceof List ? (List<Object>) l : new ArrayList<>();
        } catch (ReflectiveOperationException e) {
            return new ArrayList<>();
        }
    }

    /** Sends the event to each listener of the controls (each listener once) that has the method. */
    public static void dispatchToControls(FormView view, String methodName, Object event, Object... controls) {
        IdentityHashMap<Object, Boolean> done = new IdentityHashMap<>();
        for (Object control : controls) {
            for (Object listener : new ArrayList<>(listenersOf(control))) {
                if (done.put(listener, Boolean.TRUE) != null) {
                    continue;
                }
                try {
                    dispatch(listener, methodName, event);
                } catch (KDBizException e) {
                    view.messages.add("error: " + e.getMessage());
                    return;
                }
            }
        }
    }

    private static FormDataModel dataModel(FormView view) {
        IDataModel model = view.getModel();
        return model instanceof FormDataModel ? (FormDataModel) model : null;
    }

    /** Focuses the row of the field's entry (and the entries above it keep their rows). */
    private static void focusRow(FormView view, String field, int row) {
        FormDataModel model = dataModel(view);
        if (model == null || row < 0) {
            return;
        }
        String entry = model.isEntry(field) ? field : model.getOwnerEntry(field);
        if (entry != null) {
            model.setEntryCurrentRowIndex(entry, row);
        }
    }

    /** The user edits a field (row: entry row, ignored for header fields): propertyChanged follows. */
    public static void setValue(FormView view, String field, int row, Object value) {
        FormDataModel model = dataModel(view);
        String entry = model == null ? null : model.getOwnerEntry(field);
        if (entry == null) {
            view.getModel().setValue(field, value);
        } else {
            focusRow(view, field, row);
            view.getModel().setValue(field, value, row);
        }
    }

    /**
     * The user selects rows of an entry grid: the model focuses the first one and the grid control records the
     * selection (its selectRows(int[], int), selectRows(int[]) or selectRows(int), whichever it has).
     */
    public static void selectRows(FormView view, String entryKey, int... rows) {
        if (rows == null || rows.length == 0) {
            return;
        }
        focusRow(view, entryKey, rows[0]);
        Object grid = view.getControl(entryKey);
        Class<?> c = grid.getClass();
        try {
            c.getMethod("selectRows", int[].class, int.class).invoke(grid, rows, rows[0]);
            return;
        } catch (NoSuchMethodException e) {
            // try the next form
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        try {
            c.getMethod("selectRows", int[].class).invoke(grid, (Object) rows);
            return;
        } catch (NoSuchMethodException e) {
            // try the next form
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        try {
            c.getMethod("selectRows", int.class).invoke(grid, rows[0]);
        } catch (NoSuchMethodException e) {
            // the grid keeps no selection
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user clicks a control (button, label...): click(EventObject) to its listeners. */
    public static void click(FormView view, String key) {
        Object control = view.getControl(key);
        dispatchToControls(view, "click", new EventObject(control), control);
    }

    /** The user clicks a toolbar item: itemClick to the plug-ins. */
    public static void item(FormView view, String itemKey) {
        ItemClickEvent e = new ItemClickEvent(view);
        fire(view, pl -> pl.itemClick(e));
    }

    /**
     * Runs the operation: beforeDoOperation to the plug-ins (cancel stops here), the host's work for the
     * operation type (save / submit / audit / unaudit store the model's data entity, delete removes it,
     * newentry / insertentry / deleteentry edit the entry rows, close closes the form), then afterDoOperation
     * with the result. Returns whether it ran and succeeded.
     */
    public static boolean op(FormView view, String operateKey) {
        view.invokedOperations.add(operateKey);
        String[] typeAndEntry = operationType(view, operateKey);
        FormOperate source = new FormOperate(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(source);
        if (!fire(view, pl -> pl.beforeDoOperation(before)) || before.isCancel()) {
            return false;
        }
        OperationResult result = new OperationResult();
        try {
            doWork(view, typeAndEntry[0], typeAndEntry[1], result);
        } catch (KDBizException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            view.messages.add("error: " + e.getMessage());
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(source);
        after.setOperateKey(operateKey);
        after.setOperationResult(result);
        fire(view, pl -> pl.afterDoOperation(after));
        if (result.isSuccess() && result.isShowMessage() && result.getMessage() != null) {
            view.messages.add("success: " + result.getMessage());
        }
        return result.isSuccess();
    }

    /**
     * Type (and entry) of an operation: the metadata "operations" entry "type[:entry]"; else the key itself for
     * save, submit, audit, unaudit, delete, close, newentry, insertentry, deleteentry; else keys such as
     * "inserttaskentry" (new/add/insert/delete + entry name) are entry operations on that entry, or on the
     * form's first entry when no entry has that name; anything else is the plug-ins' own ("custom").
     */
    static String[] operationType(FormView view, String key) {
        MainEntityType type = view.getEntityType();
        String spec = type == null ? null : type.getOperations().get(key);
        if (spec != null) {
            int colon = spec.indexOf(':');
            return colon < 0 ? new String[]{spec, firstEntry(view)}
                : new String[]{spec.substring(0, colon), spec.substring(colon + 1)};
        }
        switch (key) {
            case "save":
            case "submit":
            case "audit":
            case "unaudit":
            case "delete":
            case "close":
                return new String[]{key, null};
            case "newentry":
            case "insertentry":
            case "deleteentry":
                return new String[]{key, firstEntry(view)};
            default:
                break;
        }
        Matcher m = ENTRY_OP.matcher(key);
        FormDataModel model = dataModel(view);
        if (m.matches() && model != null && firstEntry(view) != null) {
            String verb = m.group(1);
            String entry = model.isEntry(m.group(2)) ? m.group(2) : firstEntry(view);
            String opType = verb.startsWith("del") ? "deleteentry" : "insert".equals(verb) ? "insertentry" : "newentry";
            return new String[]{opType, entry};
        }
        return new String[]{"custom", null};
    }

    private static String firstEntry(FormView view) {
        MainEntityType type = view.getEntityType();
        if (type == null) {
            return null;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (((DynamicProperty) p).isEntry()) {
                return p.getName();
            }
        }
        return null;
    }

    private static boolean storable(FormView view) {
        MainEntityType type = view.getEntityType();
        return type != null && ("bill".equals(type.getFormType()) || "base".equals(type.getFormType()));
    }

    private static void doWork(FormView view, String type, String entry, OperationResult result) {
        IDataModel model = view.getModel();
        DynamicObject data = model.getDataEntity();
        switch (type) {
            case "save":
            case "submit":
            case "audit":
            case "unaudit":
                if (!storable(view) || data == null) {
                    return;
                }
                if (data.containsProperty("billstatus")) {
                    if ("submit".equals(type)) {
                        data.set("billstatus", "B");
                    } else if ("audit".equals(type)) {
                        data.set("billstatus", "C");
                    } else if ("unaudit".equals(type)) {
                        data.set("billstatus", "A");
                    } else if (data.getString("billstatus") == null || data.getString("billstatus").isEmpty()) {
                        data.set("billstatus", "A");
                    }
                }
                Object pk = MemoryStore.save(data);
                result.getSuccessPkIds().add(pk);
                result.setMessage(type + " succeeded");
                model.setDataChanged(false);
                view.getFormShowParameter().setPkId(pk);
                view.getFormShowParameter().setStatus(OperationStatus.EDIT);
                return;
            case "delete":
                if (storable(view) && data != null) {
                    MemoryStore.delete(view.getEntityId(), data.getPkValue());
                    result.getSuccessPkIds().add(data.getPkValue());
                    result.setMessage(type + " succeeded");
                }
                return;
            case "close":
                view.close();
                return;
            case "newentry":
                if (entry != null && model instanceof FormDataModel) {
                    model.createNewEntryRow(entry);
                }
                return;
            case "insertentry":
                if (entry != null && model instanceof FormDataModel) {
                    ((FormDataModel) model).insertEntryRow(entry, model.getEntryCurrentRowIndex(entry));
                }
                return;
            case "deleteentry":
                if (entry != null) {
                    int[] rows = selectedRows(view.getControl(entry));
                    if (rows == null || rows.length == 0) {
                        int cur = model.getEntryCurrentRowIndex(entry);
                        rows = cur < 0 ? new int[0] : new int[]{cur};
                    }
                    model.deleteEntryRows(entry, rows);
                }
                return;
            default:
                // the plug-ins' own operation: they did the work in beforeDoOperation / afterDoOperation
        }
    }

    private static int[] selectedRows(Object grid) {
        try {
            Object rows = grid.getClass().getMethod("getSelectRows").invoke(grid);
            return rows instanceof int[] ? (int[]) rows : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /**
     * The user clicks the picker button of a basedata field: BeforeF7SelectEvent (with the prepared list
     * parameter) to the field control's listeners. Unless cancelled, the list is shown. Returns the parameter.
     */
    public static ListShowParameter f7(FormView view, String field, int row) {
        FormDataModel model = dataModel(view);
        DynamicProperty p = model == null ? null : model.getProperty(field);
        focusRow(view, field, row);
        String entity = p == null ? null : p.getBaseEntityId();
        boolean multi = p != null && "mulbasedata".equals(p.getKind());
        ListShowParameter list = ShowFormHelper.createShowListForm(entity, multi);
        Object control = view.getControl(field);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(control);
        e.setProperty(p);
        e.setFormShowParameter(list);
        e.setSourceMethod("click");
        dispatchToControls(view, "beforeF7Select", e, control);
        if (!e.isCancel()) {
            view.showForm(list);
        }
        return list;
    }

    /** The user opens the detail of a basedata field's value: the control's listeners get beforeF7ViewDetail, then its form opens unless cancelled. */
    public static void viewDetail(FormView view, String field, int row) {
        focusRow(view, field, row);
        Object value = row < 0 ? view.getModel().getValue(field) : view.getModel().getValue(field, row);
        Object pk = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        Object control = view.getControl(field);
        Object e;
        try {
            Class<?> c = Class.forName("kd.bos.form.field.events.BeforeF7ViewDetailEvent");
            e = c.getConstructor(Object.class).newInstance(control);
            c.getMethod("setPkId", Object.class).invoke(e, pk);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("BeforeF7ViewDetailEvent(Object source) with setPkId(Object) needed", ex);
        }
        dispatchToControls(view, "beforeF7ViewDetail", e, control);
        DynamicProperty p = dataModel(view) == null ? null : dataModel(view).getProperty(field);
        if (pk != null && p != null && !((kd.bos.form.field.events.BeforeF7ViewDetailEvent) e).isCancel()) {
            BaseShowParameter detail = new BaseShowParameter(); // not cancelled: the record's own form, read-only
            detail.setFormId(p.getBaseEntityId());
            detail.setPkId(pk);
            detail.setStatus(OperationStatus.VIEW);
            view.showForm(detail);
        }
    }

    /** The user clicks a hyperlink cell or field: HyperLinkClickEvent to the listeners of its grid and field. */
    public static void link(FormView view, String field, int row) {
        focusRow(view, field, row);
        FormDataModel model = dataModel(view);
        String entry = model == null ? null : model.getOwnerEntry(field);
        HyperLinkClickEvent e = new HyperLinkClickEvent(view);
        e.setFieldName(field);
        e.setRowIndex(row);
        if (entry != null) {
            Object grid = view.getControl(entry);
            dispatchToControls(view, "hyperLinkClick", e, grid, view.getControl(field));
        } else {
            dispatchToControls(view, "hyperLinkClick", e, view.getControl(field));
        }
    }

    /** The user answers a confirm: confirmCallBack to the listener's plug-in (or to every plug-in). */
    public static void confirm(FormView view, String callbackId, MessageBoxResult result) {
        ConfirmCallBackListener listener = view.pendingConfirms.remove(callbackId);
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(view);
        e.setCallBackId(callbackId);
        e.setResult(result);
        Object target = listener == null ? null : listener.getPlugin();
        if (target instanceof AbstractFormPlugin && view.getPlugins().contains(target)) {
            fireOne(view, (AbstractFormPlugin) target, pl -> pl.confirmCallBack(e));
        } else if (target != null && !(target instanceof AbstractFormPlugin)) {
            try {
                dispatch(target, "confirmCallBack", e);
            } catch (KDBizException ex) {
                view.messages.add("error: " + ex.getMessage());
            }
        } else {
            fire(view, pl -> pl.confirmCallBack(e));
        }
    }

    /**
     * A form this view showed closes with the action id and return data: closedCallBack goes to the plug-in
     * named by the shown form's close callback (or to every plug-in when none matches).
     */
    public static void close(FormView view, String actionId, Object returnData) {
        CloseCallBack callBack = null;
        for (int i = view.shownForms.size() - 1; i >= 0 && callBack == null; i--) {
            CloseCallBack cb = view.shownForms.get(i).getCloseCallBack();
            if (cb != null && actionId != null && actionId.equals(cb.getActionId())) {
                callBack = cb;
            }
        }
        ClosedCallBackEvent e = new ClosedCallBackEvent(view);
        e.setActionId(actionId);
        e.setReturnData(returnData);
        deliverClosed(view, callBack, e);
    }

    private static void deliverClosed(FormView view, CloseCallBack callBack, ClosedCallBackEvent e) {
        List<AbstractFormPlugin> targets = new ArrayList<>();
        if (callBack != null) {
            Object plugin = callBack.getPlugin();
            if (plugin instanceof AbstractFormPlugin && view.getPlugins().contains(plugin)) {
                targets.add((AbstractFormPlugin) plugin);
            } else if (plugin != null && !(plugin instanceof AbstractFormPlugin)) {
                try {
                    dispatch(plugin, "closedCallBack", e);
                } catch (KDBizException ex) {
                    view.messages.add("error: " + ex.getMessage());
                }
                return;
            } else if (callBack.getClassName() != null) {
                for (AbstractFormPlugin pl : view.getPlugins()) {
                    if (pl.getClass().getName().equals(callBack.getClassName())) {
                        targets.add(pl);
                    }
                }
            }
        }
        if (targets.isEmpty()) {
            targets.addAll(view.getPlugins());
        }
        for (AbstractFormPlugin pl : targets) {
            if (!fireOne(view, pl, p -> p.closedCallBack(e))) {
                return;
            }
        }
    }

    /** beforeClosed to the plug-ins of a closing view. */
    public static void beforeClose(FormView view) {
        BeforeClosedEvent e = new BeforeClosedEvent(view);
        fire(view, pl -> pl.beforeClosed(e));
    }

    /** After a child view closes, its caller gets closedCallBack with the data the child returned. */
    public static void notifyParentOfClose(FormView child) {
        CloseCallBack callBack = child.getFormShowParameter().getCloseCallBack();
        if (!(child.getParentView() instanceof FormView) || callBack == null) {
            return;
        }
        FormView parent = (FormView) child.getParentView();
        ClosedCallBackEvent e = new ClosedCallBackEvent(child);
        e.setActionId(callBack.getActionId());
        e.setReturnData(child.returnedData);
        deliverClosed(parent, callBack, e);
    }

    /** The user selects a tab page: TabSelectEvent to the listeners of the form's Tab controls. */
    public static void tab(FormView view, String tabKey) {
        List<Object> tabs = new ArrayList<>();
        for (Object control : view.getControls().values()) {
            if ("Tab".equals(control.getClass().getSimpleName()) || !listenersOf(control).isEmpty()
                    && control.getClass().getSimpleName().endsWith("Tab")) {
                tabs.add(control);
            }
        }
        Object page = view.getControls().get(tabKey);
        if (page != null && !tabs.contains(page)) {
            tabs.add(page);
        }
        TabSelectEvent e = new TabSelectEvent(tabs.isEmpty() ? view : tabs.get(0));
        e.setTabKey(tabKey);
        dispatchToControls(view, "tabSelected", e, tabs.toArray());
    }

    /** The user types text into a search box and presses enter: SearchEnterEvent to its listeners. */
    public static void search(FormView view, String key, String text) {
        Object control = view.getControl(key);
        SearchEnterEvent e = new SearchEnterEvent(control);
        e.setText(text);
        dispatchToControls(view, "search", e, control);
    }

    /**
     * The user opens a tree node: queryTreeNodeChildren (lazy children) then treeNodeClick to the tree's
     * listeners. The parent node id comes from the tree control's getParentNodeId(String), when it has one.
     */
    public static void treeNode(FormView view, String key, String nodeId) {
        Object control = view.getControl(key);
        Object parentId = null;
        try {
            parentId = control.getClass().getMethod("getParentNodeId", String.class).invoke(control, nodeId);
        } catch (ReflectiveOperationException ex) {
            // the tree keeps no parent links
        }
        TreeNodeEvent e = new TreeNodeEvent(control);
        e.setNodeId(nodeId);
        e.setParentNodeId(parentId);
        dispatchToControls(view, "queryTreeNodeChildren", e, control);
        dispatchToControls(view, "treeNodeClick", e, control);
    }

    /** Registers the listener on the control through its add method (e.g. addClickListener), else its list. */
    public static void listen(Object control, String addMethod, Object listener) {
        for (Method m : control.getClass().getMethods()) {
            if (m.getName().equals(addMethod) && m.getParameterCount() == 1
                    && m.getParameterTypes()[0].isInstance(listener)) {
                try {
                    m.invoke(control, listener);
                    return;
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        List<Object> listeners = listenersOf(control);
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
}
