// Stand-in for the planning base module's entry import / export core: only the members this project calls.
package kd.pccs.placs.business.utils.task;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectConverter;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.service.metadata.export.ExportWriterFormat;

/**
 * Import and export of the task rows of the tree entry of the view's entity as a sheet. A sheet is a JSONArray of
 * rows; a row is a JSONArray of cells {"columnKey": field, "cellValue": text}. The first sheet line is the header,
 * so data row i is sheet line i + 2. Cell texts: basedata as number (on import also name or id), multi-basedata as
 * comma-separated numbers, dates as yyyy-MM-dd, the rest as plain text.
 */
public abstract class AbstractEntryImpAndExpUtil {
    /** Sheet lines above the first data row. */
    public static final int HEADER_LINES = 1;
    private static final List<String> TREE_COLUMNS = Arrays.asList("id", "seq", "pid", "isgroup");

    protected IFormView view;

    protected AbstractEntryImpAndExpUtil() {
    }

    protected AbstractEntryImpAndExpUtil(IFormView view) {
        this.view = view;
    }

    /** Field key of the task number column. */
    protected abstract String getNumberKey();

    /** Field key of the task name column. */
    protected abstract String getNameKey();

    /** Fields left out of the sheet. */
    protected String[] getHiddenColumnKey() {
        return null;
    }

    /** Basedata columns whose text is kept for later resolution instead of being checked (the predecessor name). */
    protected String[] getUncheckedColumnKey() {
        return new String[]{"pretask"};
    }

    /** The columns of the sheet: the tree entry's fields in declaration order, without tree columns and hidden ones. */
    public ExportWriterFormat loadExportFormat() {
        ExportWriterFormat format = new ExportWriterFormat();
        List<String> hidden = Arrays.asList(getHiddenColumnKey());
        for (IDataEntityProperty p : rowType().getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (!dp.isEntry() && !TREE_COLUMNS.contains(dp.getName()) && !hidden.contains(dp.getName())) {
                format.fields.add(dp.getName());
            }
        }
        return format;
    }

    /** The entry rows as sheet rows, with the columns of {@link #loadExportFormat()}. */
    public JSONArray exportData() {
        ExportWriterFormat format = loadExportFormat();
        JSONArray data = new JSONArray();
        for (DynamicObject row : model().getEntryEntity(entryKey())) {
            JSONArray cells = new JSONArray();
            for (String key : format.fields) {
                JSONObject cell = new JSONObject(true);
                cell.put("columnKey", key);
                cell.put("cellValue", text(row, key));
                cells.add(cell);
            }
            data.add(cells);
        }
        return data;
    }

    /**
     * Builds a task row from each sheet row and checks it with {@link #checkData}. Each message a row's check gives
     * becomes an error line "第N行：message" (N = sheet line); rows with errors are left out. The rows kept get ids and
     * their tree data (from their level column) and are returned.
     */
    public DynamicObjectCollection importData(JSONArray data, List<String> errorLines) {
        ExportWriterFormat format = loadExportFormat();
        JSONArray column = new JSONArray();
        column.addAll(format.fields);
        DynamicObjectType type = rowType();
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        JSONArray errorMsg = new JSONArray();
        for (int i = 0; i < data.size(); i++) {
            Map<String, Object> dataMap = cells(data.getJSONArray(i));
            DynamicObject entry = new DynamicObject(type);
            for (Map.Entry<String, Object> cell : dataMap.entrySet()) {
                fill(entry, type.getProperty(cell.getKey()), cell.getValue());
            }
            int before = errorMsg.size();
            int after = checkData(i, entry, format, HEADER_LINES, column, errorMsg, dataMap, data);
            int line = HEADER_LINES + i + 1;
            for (int m = before; m < after; m++) {
                errorLines.add(String.format(ResManager.loadKDString("第%1$s行：%2$s", "EntryImpAndExpUtil_0",
                        "pccs-placs-business", new Object[0]), line, errorMsg.getString(m)));
            }
            if (after == before) {
                rows.add(entry);
            }
        }
        DealWithEntryDataUtils.updateEntryLevelData(rows);
        return rows;
    }

    /**
     * Checks one imported row (index in data; entry is the row built from its cells, dataMap its cells by column
     * key): the name is required, number and name are limited to 80 characters, and every non-empty cell of a column
     * must have given the row a value (a number, date, existing basedata...). Messages are appended to errorMsg; the
     * return value is errorMsg's size afterwards.
     */
    public int checkData(int index, DynamicObject entry, ExportWriterFormat format, int offset, JSONArray column,
                         JSONArray errorMsg, Map<String, Object> dataMap, JSONArray data) {
        String name = str(dataMap.get(getNameKey()));
        if (name.isEmpty()) {
            errorMsg.add(ResManager.loadKDString("任务名称不能为空。", "EntryImpAndExpUtil_1", "pccs-placs-business",
                    new Object[0]));
        } else if (name.length() > 80) {
            errorMsg.add(ResManager.loadKDString("任务名称不能超过80个字符。", "EntryImpAndExpUtil_2",
                    "pccs-placs-business", new Object[0]));
        }
        if (str(dataMap.get(getNumberKey())).length() > 80) {
            errorMsg.add(ResManager.loadKDString("任务编码不能超过80个字符。", "EntryImpAndExpUtil_3",
                    "pccs-placs-business", new Object[0]));
        }
        List<String> unchecked = Arrays.asList(getUncheckedColumnKey());
        DynamicObjectType type = entry.getDynamicObjectType();
        for (Map.Entry<String, Object> cell : dataMap.entrySet()) {
            DynamicProperty p = type.getProperty(cell.getKey());
            String text = str(cell.getValue());
            if (p == null || text.isEmpty() || unchecked.contains(p.getName())) {
                continue;
            }
            Object value = entry.get(p.getName());
            boolean empty = value == null
                    || (value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).isEmpty());
            if (empty || (value instanceof BigDecimal && ((BigDecimal) value).signum() < 0
                    && "absoluteduration".equals(p.getName()))) {
                errorMsg.add(String.format(ResManager.loadKDString("“%1$s”的值“%2$s”无效。", "EntryImpAndExpUtil_4",
                        "pccs-placs-business", new Object[0]), p.getName(), text));
            }
        }
        return errorMsg.size();
    }

    // ---------------------------------------------------------------- helpers

    protected IDataModel model() {
        return view.getModel();
    }

    protected String entryKey() {
        return TreeEntryUtils.treeEntryKey(model(), view.getEntityId());
    }

    protected DynamicObjectType rowType() {
        DynamicProperty p = model().getDataEntityType().getProperty(entryKey());
        return p.getItemType();
    }

    private static Map<String, Object> cells(JSONArray row) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (row != null) {
            for (int j = 0; j < row.size(); j++) {
                JSONObject cell = row.getJSONObject(j);
                map.put(cell.getString("columnKey"), cell.get("cellValue"));
            }
        }
        return map;
    }

    private static String str(Object v) {
        return v == null ? "" : v.toString().trim();
    }

    /** Sets the row's field from the cell text; a text that gives no value leaves the field empty. */
    private void fill(DynamicObject entry, DynamicProperty p, Object cellValue) {
        String text = str(cellValue);
        if (p == null || text.isEmpty() || p.isEntry()) {
            return;
        }
        if (Arrays.asList(getUncheckedColumnKey()).contains(p.getName())) {
            entry.getValues().put(p.getName(), text); // kept as text (the predecessor's name) for the caller to resolve
            return;
        }
        try {
            switch (p.getKind()) {
                case "basedata":
                    entry.set(p.getName(), findBasedata(p.getBaseEntityId(), text));
                    break;
                case "mulbasedata": {
                    DynamicObjectCollection col = entry.getDynamicObjectCollection(p.getName());
                    for (String part : text.split(",")) {
                        DynamicObject ref = findBasedata(p.getBaseEntityId(), part.trim());
                        if (ref != null) {
                            DynamicObject item = new DynamicObject(p.getItemType());
                            item.set("fbasedataid", ref);
                            col.add(item);
                        }
                    }
                    break;
                }
                case "date":
                    entry.set(p.getName(), ObjectConverter.toDate(text));
                    break;
                case "decimal":
                case "int":
                case "long":
                    entry.set(p.getName(), new BigDecimal(text));
                    break;
                default:
                    entry.set(p.getName(), text);
            }
        } catch (RuntimeException e) {
            // not a value of the field's kind: the field stays empty and checkData reports the cell
        }
    }

    /** The basedata record whose number, else name, else id is the text; null when none. */
    private static DynamicObject findBasedata(String entity, String text) {
        if (entity == null || text.isEmpty()) {
            return null;
        }
        DynamicObject found = BusinessDataServiceHelper.loadSingle(entity, "id", new QFilter[]{new QFilter("number", "=", text)});
        if (found == null) {
            found = BusinessDataServiceHelper.loadSingle(entity, "id", new QFilter[]{new QFilter("name", "=", text)});
        }
        if (found == null && ObjectConverter.isNumeric(text)) {
            found = BusinessDataServiceHelper.loadSingle(ObjectConverter.toLong(text), entity);
        }
        return found;
    }

    /** The export text of a field of a row. */
    private static String text(DynamicObject row, String key) {
        Object v = row.get(key);
        if (v == null) {
            return "";
        }
        if (v instanceof DynamicObjectCollection) {
            List<String> parts = new ArrayList<>();
            for (DynamicObject item : (DynamicObjectCollection) v) {
                Object ref = item.containsProperty("fbasedataid") ? item.get("fbasedataid") : item;
                parts.add(ref instanceof DynamicObject ? refText((DynamicObject) ref) : String.valueOf(ref));
            }
            return String.join(",", parts);
        }
        if (v instanceof DynamicObject) {
            return refText((DynamicObject) v);
        }
        if (v instanceof ILocaleString) {
            String s = ((ILocaleString) v).getLocaleValue();
            return s == null ? "" : s;
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        return v.toString();
    }

    private static String refText(DynamicObject ref) {
        String number = ref.containsProperty("number") ? ref.getString("number") : null;
        if (number != null && !number.isEmpty()) {
            return number;
        }
        ILocaleString name = ref.containsProperty("name") ? ref.getLocaleString("name") : null;
        if (name != null && name.getLocaleValue() != null) {
            return name.getLocaleValue();
        }
        return String.valueOf(ref.getPkValue());
    }
}
