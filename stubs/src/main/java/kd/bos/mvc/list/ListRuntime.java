// Stand-in for the host platform's list runtime: opens lists and fires the list events the host fires.
package kd.bos.mvc.list;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.ObjectConverter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterContainerInitEvent;
import kd.bos.filter.FilterGridView;
import kd.bos.filter.SearchClickEvent;
import kd.bos.form.FormRuntime;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListCache;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ConfigurationUtil;

/**
 * Does the host's part for a list. Opening: plug-ins from the metadata "listPlugins", then initialize,
 * registerListener, filterContainerInit, setFilter, beforeCreateListDataProvider, the provider's getData,
 * beforePackageData, beforeBindData, afterBindData. User actions on an open list: hyperlink clicks, row selection,
 * filter panel search and filter panel pickers.
 * <p>
 * Optional list keys in the metadata JSON (of the list form, else of the listed entity): "billFormId" (on a list
 * form of its own: the entity it lists), "filterColumns" (the common filter columns, in order: a field name, or
 * {"fieldName", "multi", "entityField", "default": value | [values],
 * "comboItems": {value: caption} | [value | {"value", "caption"}]}) and "mainOrg" (field holding the main org: the
 * host filters the list by the current org on it unless a plug-in clears the main-org filter).
 */
public final class ListRuntime {
    private static final List<String> OPERATORS = Arrays.asList("=", "!=", "<>", ">", ">=", "<", "<=", "in",
        "not in", "like", "not like", "is null", "is not null", "ftlike");

    private ListRuntime() {
    }

    /**
     * Opens the list of the number: an entity's records, or a list form whose metadata names the listed entity in
     * "billFormId".
     */
    public static ListView openList(String entityNumber) {
        ListShowParameter p = new ListShowParameter();
        JSONObject meta = readMeta(entityNumber);
        String billFormId = meta == null ? null : meta.getString("billFormId");
        p.setFormId(entityNumber);
        p.setBillFormId(billFormId != null && !billFormId.trim().isEmpty() ? billFormId : entityNumber);
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return openList(p);
    }

    /**
     * Opens the list the parameter names (its bill form, else its form id), as a child of the view whose page id
     * is its parent page id; the parameter's own filters apply to every load. The plug-ins are the "listPlugins"
     * of the list form (a list form of its own: its "listPlugins", else its "plugins"), else of the bill form.
     */
    public static ListView openList(ListShowParameter p) {
        String entity = p.getBillFormId() != null ? p.getBillFormId() : p.getFormId();
        if (entity == null) {
            throw new IllegalArgumentException("The list parameter names no entity");
        }
        p.setBillFormId(entity);
        if (p.getFormId() == null) {
            p.setFormId(entity);
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String> plugins = type.getListPlugins();
        if (!entity.equals(p.getFormId()) && EntityMetadataCache.exists(p.getFormId())) {
            MainEntityType listForm = EntityMetadataCache.getDataEntityType(p.getFormId());
            plugins = !listForm.getListPlugins().isEmpty() ? listForm.getListPlugins() : listForm.getPlugins();
            if (p.getAppId() == null) {
                p.setAppId(listForm.getAppId());
            }
        }
        if (p.getAppId() == null) {
            p.setAppId(type.getAppId());
        }
        p.setStatus(OperationStatus.VIEW);
        ListView view = new ListView(p, type);
        view.setParentView(FormRuntime.getView(p.getParentPageId()));
        FormRuntime.register(view);
        FormRuntime.attach(view, plugins);
        new ListCache(view.getPageCache()).setListViewFilterParameter(
            new ListFilterParameter(p.getListFilterParameter().allFilters(), p.getListFilterParameter().getOrderBy()));

        EventObject e = new EventObject(view);
        FormRuntime.fire(view, AbstractFormPlugin::initialize);
        FormRuntime.fire(view, pl -> pl.registerListener(e));
        initFilterContainer(view);
        applyFilter(view);
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(view);
        fireList(view, pl -> pl.beforeCreateListDataProvider(providerArgs));
        ListDataProvider provider = providerArgs.getListDataProvider();
        view.setDataProvider(provider == null ? new ListDataProvider() : provider);
        fetch(view);
        countFilter(view);
        FormRuntime.fire(view, pl -> pl.beforeBindData(e));
        FormRuntime.fire(view, pl -> pl.afterBindData(e));
        return view;
    }

    /** Sends the event to every list plug-in of the view; a KDBizException stops it and becomes an error message. */
    public static boolean fireList(ListView view, Consumer<AbstractListPlugin> event) {
        return FormRuntime.fire(view, pl -> {
            if (pl instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) pl);
            }
        });
    }

    /** Loads the rows again: setFilter, then the data provider's getData and beforePackageData. */
    public static void load(ListView view) {
        applyFilter(view);
        fetch(view);
        countFilter(view);
    }

    /** After the page is packaged the host builds the filter once more, for the list's row count. */
    private static void countFilter(ListView view) {
        List<QFilter> filters = new ArrayList<>(view.getListShowParameter().getListFilterParameter().allFilters());
        filters.addAll(panelFilters(view));
        SetFilterEvent e = new SetFilterEvent(view, filters);
        e.setMainOrgQFilter(mainOrgFilter(view));
        fireList(view, pl -> pl.setFilter(e));
    }

    // ---- filter panel ----

    private static void initFilterContainer(ListView view) {
        List<FilterColumn> common = view.commonFilterColumns;
        common.clear();
        common.addAll(readFilterColumns(listMeta(view, "filterColumns")));
        List<FilterColumn> scheme = new ArrayList<>();
        FilterContainer container = view.getFilterContainer();
        container.getItems().clear();
        FilterGridView schemeGrid = new FilterGridView();
        schemeGrid.setKey("schemefilterview");
        schemeGrid.setColumns(scheme);
        FilterGridView commonGrid = new FilterGridView();
        commonGrid.setKey("commonfilterview");
        commonGrid.setColumns(common);
        container.getItems().add(schemeGrid);
        container.getItems().add(commonGrid);

        FilterContainerInitArgs args = new FilterContainerInitArgs(new FilterContainerInitEvent(container, common));
        fireList(view, pl -> pl.filterContainerInit(args));
        for (FilterColumn c : common) {
            List<Object> defaults = nonBlank(c.getDefaultValues());
            if (c.getFieldName() != null && !defaults.isEmpty()) {
                view.commonFilterValues.put(c.getFieldName(), defaults);
            }
        }
    }

    /**
     * The user presses search in the filter panel. Values: "filter" -> common filter rows, "customfilter" -> custom
     * filter rows (each row: "FieldName", "Compare", "Value" -> values); any other key is a common filter field
     * with its value (or list of values). filterContainerSearchClick goes to the plug-ins, the common values given
     * replace those of their fields (an empty value clears the field), the custom rows replace the previous ones,
     * and the list loads again.
     */
    public static void searchClick(ListView view, Map<String, ?> filterValues) {
        Map<String, List<Map<String, List<Object>>>> values = normalize(filterValues);
        SearchClickEvent se = new SearchClickEvent(view.getFilterContainer(), values);
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(se);
        if (!fireList(view, pl -> pl.filterContainerSearchClick(args))) {
            return;
        }
        for (Map<String, List<Object>> row : values.getOrDefault("filter", new ArrayList<>())) {
            String field = firstString(row.get("FieldName"));
            if (field == null) {
                continue;
            }
            List<Object> vals = nonBlank(row.get("Value"));
            if (vals.isEmpty()) {
                view.commonFilterValues.remove(field);
            } else {
                view.commonFilterValues.put(field, vals);
            }
        }
        view.customFilterValues.clear();
        view.customFilterValues.addAll(values.getOrDefault("customfilter", new ArrayList<>()));
        // a custom row on a common column's field is that column's new value: it replaces the column's default
        view.customFilterValues.forEach(row -> view.commonFilterValues.remove(firstString(row.get("FieldName"))));
        load(view);
    }

    /**
     * The user opens the picker of a filter panel column: filterContainerBeforeF7Select to the plug-ins, then
     * (unless a plug-in stops it) the list of the field's basedata entity is shown with the filters they added.
     * Returns the picker's parameter.
     */
    public static ListShowParameter filterF7(ListView view, String field) {
        MainEntityType type = view.getEntityType();
        DynamicProperty p = field == null ? null : type.getProperty(field.split("\\.")[0]);
        String entity = p == null ? null : p.getBaseEntityId();
        boolean multi = p != null && "mulbasedata".equals(p.getKind());
        FilterColumn column = column(view, field);
        ListShowParameter list = ShowFormHelper.createShowListForm(entity, multi || column != null && column.isMulti());
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(view.getFilterContainer());
        e.setFieldName(field);
        if (!fireList(view, pl -> pl.filterContainerBeforeF7Select(e))) {
            return list;
        }
        list.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
        if (entity != null) {
            view.showForm(list);
        }
        return list;
    }

    private static SetFilterEvent applyFilter(ListView view) {
        ListShowParameter p = view.getListShowParameter();
        List<QFilter> filters = new ArrayList<>(p.getListFilterParameter().allFilters());
        filters.addAll(panelFilters(view));
        SetFilterEvent e = new SetFilterEvent(view, filters);
        e.setMainOrgQFilter(mainOrgFilter(view));
        e.setOrderBy(p.getListFilterParameter().getOrderBy());
        fireList(view, pl -> pl.setFilter(e));
        List<QFilter> loaded = new ArrayList<>();
        if (e.getQFilters() != null) {
            for (QFilter f : e.getQFilters()) {
                if (f != null) {
                    loaded.add(f);
                }
            }
        }
        if (e.getMainOrgQFilter() != null) {
            loaded.add(e.getMainOrgQFilter());
        }
        view.setLoaded(loaded, e.getOrderBy());
        new ListCache(view.getPageCache()).setListViewFilterParameter(new ListFilterParameter(loaded, e.getOrderBy()));
        return e;
    }

    private static void fetch(ListView view) {
        ListDataProvider provider = view.getDataProvider();
        if (provider == null) {
            provider = new ListDataProvider();
            view.setDataProvider(provider);
        }
        provider.setEntityType(view.getEntityType());
        provider.setQFilters(view.getLoadedFilters());
        provider.setOrderBy(view.getLoadedOrderBy());
        DynamicObjectCollection rows;
        try {
            rows = provider.getData(0, view.getPageSize());
        } catch (KDBizException ex) {
            view.messages.add("error: " + ex.getMessage());
            rows = new DynamicObjectCollection(view.getEntityType(), null);
        }
        BeforePackageDataEvent pe = new BeforePackageDataEvent(view, rows);
        fireList(view, pl -> pl.beforePackageData(pe));
        view.setRows(pe.getPageData());
        view.setSelectedRows(new ListSelectedRowCollection());
        view.setFocusRowPkId(null);
    }

    /** Query filters from the panel's values; values of columns that are not entity fields go to the context. */
    private static List<QFilter> panelFilters(ListView view) {
        MainEntityType type = view.getEntityType();
        Map<String, ControlFilter> controlFilters = view.getFilterContainer().getContext().getControlFiltersMap();
        controlFilters.clear();
        List<QFilter> out = new ArrayList<>();
        for (Map.Entry<String, List<Object>> en : view.commonFilterValues.entrySet()) {
            List<Object> vals = nonBlank(en.getValue());
            if (vals.isEmpty()) {
                continue;
            }
            FilterColumn c = column(view, en.getKey());
            if (c != null && !c.isEntityField()) {
                controlFilters.put(en.getKey(), new ControlFilter(en.getKey(), vals));
                continue;
            }
            String path = queryPath(type, en.getKey(), vals);
            boolean multi = c != null && c.isMulti() || vals.size() > 1;
            out.add(multi ? new QFilter(path, "in", vals) : new QFilter(path, "=", vals.get(0)));
        }
        for (Map<String, List<Object>> row : view.customFilterValues) {
            String field = firstString(row.get("FieldName"));
            if (field == null) {
                continue;
            }
            List<Object> vals = nonBlank(row.get("Value"));
            FilterColumn c = column(view, field);
            if (c != null && !c.isEntityField()) {
                if (!vals.isEmpty()) {
                    controlFilters.put(field, new ControlFilter(field, vals));
                }
                continue;
            }
            String cp = firstString(row.get("Compare"));
            cp = cp == null ? "=" : cp.trim().toLowerCase();
            if (!OPERATORS.contains(cp)) {
                cp = "=";
            }
            String path = queryPath(type, field, vals);
            if (cp.startsWith("is ")) {
                out.add(new QFilter(path, cp, null));
            } else if (!vals.isEmpty()) {
                if ("=".equals(cp) && vals.size() > 1) {
                    cp = "in";
                }
                boolean list = "in".equals(cp) || "not in".equals(cp);
                out.add(new QFilter(path, cp, list ? vals : vals.get(0)));
            }
        }
        // with the panel's OR query on ("orquery.enable"), its values come as one combined filter
        if (Boolean.TRUE.equals(ConfigurationUtil.getBoolean("orquery.enable")) && out.size() > 1) {
            QFilter all = out.remove(0);
            out.forEach(all::and);
            out = new ArrayList<>(Collections.singletonList(all));
        }
        return out;
    }

    /** A basedata column shown by name / number holds ids: it filters on the referenced id. */
    private static String queryPath(MainEntityType type, String field, List<Object> vals) {
        String[] parts = field.split("\\.");
        DynamicProperty p = type.getProperty(parts[0]);
        if (p == null || parts.length != 2 || !Arrays.asList("name", "number", "fullname").contains(parts[1])) {
            return field;
        }
        for (Object v : vals) {
            if (!ObjectConverter.isNumeric(v)) {
                return field;
            }
        }
        if ("basedata".equals(p.getKind())) {
            return parts[0] + ".id";
        }
        if ("mulbasedata".equals(p.getKind())) {
            return parts[0] + ".fbasedataid.id";
        }
        return field;
    }

    private static QFilter mainOrgFilter(ListView view) {
        Object field = listMeta(view, "mainOrg");
        if (field == null || field.toString().trim().isEmpty()) {
            return null;
        }
        return new QFilter(field.toString().trim(), "=", RequestContext.get().getOrgId());
    }

    private static FilterColumn column(ListView view, String field) {
        if (field == null) {
            return null;
        }
        for (FilterColumn c : view.commonFilterColumns) {
            if (field.equals(c.getFieldName())) {
                return c;
            }
        }
        return null;
    }

    // ---- rows ----

    /**
     * The user clicks a hyperlink cell of the row (index into the loaded rows): the row gets the focus,
     * billListHyperLinkClick goes to the plug-ins and, unless one cancels, the row's bill opens in a new tab.
     */
    public static void hyperLink(ListView view, String field, int row) {
        DynamicObject r = row >= 0 && row < view.getRows().size() ? view.getRows().get(row) : null;
        Object pk = r == null ? null : r.getPkValue();
        view.setFocusRowPkId(pk);
        HyperLinkClickEvent ev = new HyperLinkClickEvent(view);
        ev.setFieldName(field);
        ev.setRowIndex(row);
        HyperLinkClickArgs args = new HyperLinkClickArgs(view, ev);
        if (fireList(view, pl -> pl.billListHyperLinkClick(args)) && !args.isCancel() && pk != null) {
            view.showForm(billParameter(view.getBillFormId(), pk));
        }
    }

    private static FormShowParameter billParameter(String formId, Object pk) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        FormShowParameter p;
        if ("base".equals(type.getFormType())) {
            p = new BaseShowParameter();
        } else if ("bill".equals(type.getFormType())) {
            p = new BillShowParameter();
        } else {
            p = new FormShowParameter();
        }
        p.setFormId(formId);
        p.setPkId(pk);
        p.setStatus(OperationStatus.EDIT);
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return p;
    }

    /** The user selects the rows with these primary keys; the first gets the focus. Returns the selection. */
    public static ListSelectedRowCollection select(ListView view, Object... pks) {
        ListSelectedRowCollection rows = selectedRows(view, pks);
        view.setSelectedRows(rows);
        view.setFocusRowPkId(rows.isEmpty() ? null : rows.get(0).getPrimaryKeyValue());
        return rows;
    }

    /** Selected-row records of the list's rows with these primary keys (rows not loaded are read from the store). */
    public static ListSelectedRowCollection selectedRows(ListView view, Object... pks) {
        ListSelectedRowCollection out = new ListSelectedRowCollection();
        if (pks == null) {
            return out;
        }
        for (Object pk : flatten(pks)) {
            DynamicObject src = null;
            for (DynamicObject row : view.getRows()) {
                if (String.valueOf(row.getPkValue()).equals(String.valueOf(pk))) {
                    src = row;
                    break;
                }
            }
            if (src == null) {
                src = MemoryStore.load(view.getBillFormId(), pk);
            }
            out.add(row(src, pk));
        }
        return out;
    }

    /** Selected-row records of the entity's stored records with these primary keys (what a lookup list returns). */
    public static ListSelectedRowCollection selectedRows(String entity, Object... pks) {
        ListSelectedRowCollection out = new ListSelectedRowCollection();
        if (pks == null) {
            return out;
        }
        for (Object pk : flatten(pks)) {
            out.add(row(MemoryStore.load(entity, pk), pk));
        }
        return out;
    }

    private static ListSelectedRow row(DynamicObject src, Object pk) {
        ListSelectedRow r = new ListSelectedRow(src != null ? src.getPkValue() : toPk(pk));
        if (src != null) {
            if (src.containsProperty("number")) {
                r.setNumber(src.getString("number"));
            } else if (src.containsProperty("billno")) {
                r.setNumber(src.getString("billno"));
            }
            if (src.containsProperty("name")) {
                r.setName(src.getString("name"));
            }
        }
        return r;
    }

    private static List<Object> flatten(Object[] pks) {
        List<Object> out = new ArrayList<>();
        for (Object pk : pks) {
            if (pk instanceof Collection) {
                out.addAll((Collection<?>) pk);
            } else if (pk != null) {
                out.add(pk);
            }
        }
        return out;
    }

    private static Object toPk(Object pk) {
        if (pk instanceof String && ((String) pk).trim().matches("-?\\d+")) {
            return Long.valueOf(((String) pk).trim());
        }
        return pk;
    }

    // ---- values and metadata ----

    private static List<Object> nonBlank(List<?> values) {
        List<Object> out = new ArrayList<>();
        if (values != null) {
            for (Object v : values) {
                if (v != null && !v.toString().trim().isEmpty()) {
                    out.add(v);
                }
            }
        }
        return out;
    }

    private static String firstString(List<?> values) {
        if (values == null || values.isEmpty() || values.get(0) == null) {
            return null;
        }
        return values.get(0).toString();
    }

    private static List<Object> asList(Object v) {
        List<Object> out = new ArrayList<>();
        if (v instanceof Collection) {
            out.addAll((Collection<?>) v);
        } else if (v instanceof Object[]) {
            out.addAll(Arrays.asList((Object[]) v));
        } else if (v != null) {
            out.add(v);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, List<Map<String, List<Object>>>> normalize(Map<String, ?> input) {
        Map<String, List<Map<String, List<Object>>>> out = new LinkedHashMap<>();
        out.put("filter", new ArrayList<>());
        out.put("customfilter", new ArrayList<>());
        if (input == null) {
            return out;
        }
        for (Map.Entry<String, ?> en : input.entrySet()) {
            String key = en.getKey();
            if ("filter".equals(key) || "customfilter".equals(key) || "schemefilter".equals(key)) {
                List<Map<String, List<Object>>> rows = out.computeIfAbsent(key, k -> new ArrayList<>());
                for (Object o : asList(en.getValue())) {
                    if (o instanceof Map) {
                        Map<String, List<Object>> row = new LinkedHashMap<>();
                        ((Map<String, Object>) o).forEach((k, v) -> row.put(k, asList(v)));
                        rows.add(row);
                    }
                }
            } else {
                Map<String, List<Object>> row = new LinkedHashMap<>();
                row.put("FieldName", new ArrayList<>(Arrays.asList((Object) key)));
                row.put("Value", asList(en.getValue()));
                out.get("filter").add(row);
            }
        }
        return out;
    }

    /** A list key of the list form's metadata, else of the listed entity's. */
    private static Object listMeta(ListView view, String key) {
        JSONObject meta = readMeta(view.getEntityId());
        if (meta != null && meta.containsKey(key)) {
            return meta.get(key);
        }
        meta = view.getEntityId().equals(view.getBillFormId()) ? null : readMeta(view.getBillFormId());
        return meta == null ? null : meta.get(key);
    }

    private static List<FilterColumn> readFilterColumns(Object columns) {
        List<FilterColumn> out = new ArrayList<>();
        if (!(columns instanceof JSONArray)) {
            return out;
        }
        JSONArray cols = (JSONArray) columns;
        for (Object o : cols) {
            CommonFilterColumn c = new CommonFilterColumn();
            if (o instanceof JSONObject) {
                JSONObject def = (JSONObject) o;
                c.setFieldName(def.getString("fieldName"));
                c.setMulti(def.getBooleanValue("multi"));
                if (def.containsKey("entityField")) {
                    c.setEntityField(def.getBooleanValue("entityField"));
                }
                if (def.containsKey("default")) {
                    c.setDefaultValues(asList(def.get("default")).toArray());
                }
                c.setComboItems(comboItems(def.get("comboItems")));
            } else {
                c.setFieldName(String.valueOf(o));
            }
            out.add(c);
        }
        return out;
    }

    private static List<ComboItem> comboItems(Object def) {
        List<ComboItem> items = new ArrayList<>();
        if (def instanceof JSONObject) {
            for (Map.Entry<String, Object> en : ((JSONObject) def).entrySet()) {
                items.add(item(en.getKey(), String.valueOf(en.getValue())));
            }
        } else if (def instanceof JSONArray) {
            for (Object o : (JSONArray) def) {
                if (o instanceof JSONObject) {
                    JSONObject j = (JSONObject) o;
                    String value = j.getString("value");
                    items.add(item(value, j.getString("caption") != null ? j.getString("caption") : value));
                } else if (o != null) {
                    items.add(item(String.valueOf(o), String.valueOf(o)));
                }
            }
        }
        return items;
    }

    private static ComboItem item(String value, String caption) {
        ComboItem item = new ComboItem();
        item.setValue(value);
        item.setCaption(new LocaleString(caption));
        return item;
    }

    private static JSONObject readMeta(String entity) {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = ListRuntime.class.getClassLoader();
        }
        try (InputStream in = cl.getResourceAsStream("metadata/" + entity + ".json")) {
            if (in == null) {
                return null;
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read metadata/" + entity + ".json", e);
        }
    }
}
