// Stand-in for the host platform's form data model: only the members this project calls.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.BasedataRef;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.ObjectConverter;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.MemoryStore;
import kd.pccs.placs.business.utils.task.TreeEntryUtils;

/**
 * The data entity of a form with its entries. A field is found by name in the header or in any entry
 * (an entry under an entry is a sub-entry: its rows are those of the parent entry's current row).
 * setValue notifies the listener (the view's plug-ins) with a PropertyChangedArgs unless inside
 * beginInit()/endInit().
 */
public class FormDataModel implements IDataModel {
    private final DynamicObjectType type;
    private DynamicObject dataEntity;
    /** field or entry name -> owning entry name (absent for header fields and top-level entries). */
    private final Map<String, String> ownerEntry = new HashMap<>();
    private final Map<String, DynamicProperty> properties = new HashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;
    private Consumer<PropertyChangedArgs> changeListener;

    public FormDataModel(DynamicObjectType type) {
        this.type = type;
        index(type, null);
    }

    private void index(DynamicObjectType t, String entry) {
        for (IDataEntityProperty ip : t.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (!properties.containsKey(p.getName())) {
                properties.put(p.getName(), p);
                if (entry != null) {
                    ownerEntry.put(p.getName(), entry);
                }
            }
            if (p.isEntry()) {
                index(p.getItemType(), p.getName());
            }
        }
    }

    /** Receives every propertyChanged notification (the runtime passes it to the plug-ins). */
    public void setChangeListener(Consumer<PropertyChangedArgs> changeListener) {
        this.changeListener = changeListener;
    }

    /** A fresh data entity of the type (declared defaults, creator = the current user; entry rows none). */
    public void createNewData() {
        DynamicObject obj = new DynamicObject(type);
        if (obj.containsProperty("creator")) {
            obj.set("creator", RequestContext.get().getCurrUserId());
        }
        setDataEntity(obj);
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * In this stub includeEntry is ignored and the same entity comes back as from getDataEntity(),
     * with its entry rows already in it. On the platform, the flag says whether the entry data is
     * included.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    /** The declared property of a header or entry field, or null. */
    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    /** The entry that holds the field or entry (null for header fields and top-level entries). */
    public String getOwnerEntry(String name) {
        return ownerEntry.get(name);
    }

    public boolean isEntry(String name) {
        DynamicProperty p = properties.get(name);
        return p != null && p.isEntry();
    }

    /** The object a field of the given row lives in: the header, or the row of its entry (null if none). */
    public DynamicObject getRowObject(String field, int rowIndex) {
        String entry = ownerEntry.get(field);
        if (entry == null) {
            return dataEntity;
        }
        return getEntryRowEntity(entry, rowIndex);
    }

    @Override
    public Object getValue(String name) {
        String entry = ownerEntry.get(name);
        return entry == null ? dataEntity.get(name) : getValue(name, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        DynamicObject row = getRowObject(name, rowIndex);
        return row == null ? null : row.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        String entry = ownerEntry.get(name);
        setValue(name, value, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        DynamicObject row = getRowObject(name, rowIndex);
        if (row == null) {
            return;
        }
        DynamicProperty p = properties.get(name);
        Object oldValue = row.get(name);
        if (p != null && "mulbasedata".equals(p.getKind())) {
            value = toMulBasedata(p, row, value);
        }
        row.set(name, value);
        Object newValue = row.get(name);
        if (sameValue(oldValue, newValue)) {
            return;
        }
        if (initDepth > 0) {
            return;
        }
        if (changeListener != null && p != null) {
            ChangeData change = new ChangeData();
            change.setRowIndex(ownerEntry.get(name) == null ? 0 : rowIndex);
            change.setOldValue(oldValue);
            // a multilingual field reports its new value as its per-locale rows
            change.setNewValue(newValue instanceof ILocaleString ? LocaleDynamicObjectCollection.of(name, (ILocaleString) newValue) : newValue);
            PropertyChangedArgs args = new PropertyChangedArgs(this);
            args.setProperty(p);
            args.setChangeSet(new ChangeData[]{change});
            changeListener.accept(args);
        }
    }

    /** Ids, objects, arrays or collections of them become the rows of a multi-select basedata field. */
    private static Object toMulBasedata(DynamicProperty p, DynamicObject owner, Object value) {
        if (value == null || value instanceof DynamicObjectCollection) {
            return value == null ? new DynamicObjectCollection(p.getItemType(), owner) : value;
        }
        Collection<?> items;
        if (value instanceof Collection) {
            items = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            items = Arrays.asList((Object[]) value);
        } else {
            items = Arrays.asList(value);
        }
        DynamicObjectCollection col = new DynamicObjectCollection(p.getItemType(), owner);
        for (Object item : items) {
            if (item instanceof DynamicObject && ((DynamicObject) item).getDynamicObjectType() == p.getItemType()) {
                col.add((DynamicObject) item);
                continue;
            }
            DynamicObject row = new DynamicObject(p.getItemType());
            if (item instanceof DynamicObject) {
                row.set("fbasedataid", item);
            } else if (item != null) {
                row.set("fbasedataid", new BasedataRef(p.getBaseEntityId(), MemoryStore.pkKey(item), null));
            }
            col.add(row);
        }
        return col;
    }

    private static boolean sameValue(Object a, Object b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return ObjectConverter.compare(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue()) == 0;
        }
        if (a instanceof Collection || b instanceof Collection) {
            return false;
        }
        if (a instanceof Number && b instanceof Number) {
            return ObjectConverter.toBigDecimal(a).compareTo(ObjectConverter.toBigDecimal(b)) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return a.equals(b) || a.toString().equals(b.toString()) && a.getClass() == b.getClass();
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        if (initDepth > 0) {
            initDepth--;
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String parent = ownerEntry.get(entryKey);
        if (parent == null) {
            return dataEntity.getDynamicObjectCollection(entryKey);
        }
        DynamicObject parentRow = getEntryRowEntity(parent, getEntryCurrentRowIndex(parent));
        if (parentRow == null) {
            DynamicProperty p = properties.get(entryKey);
            return new DynamicObjectCollection(p == null ? null : p.getItemType(), null);
        }
        return parentRow.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    /** The focused row: the last one set (clicked, edited, created), else the first row, else -1. */
    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryRowCount(entryKey);
        Integer row = currentRows.get(entryKey);
        if (row != null && row >= 0 && row < size) {
            return row;
        }
        return size > 0 ? 0 : -1;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = rows.addNew();
        newRowId(row);
        int index = rows.size() - 1;
        currentRows.put(entryKey, index);
        return index;
    }

    /** Inserts a fresh row at the index (a tree row takes the parent of the row it is put before). */
    public int insertEntryRow(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (rowIndex < 0 || rowIndex >= rows.size()) {
            return createNewEntryRow(entryKey);
        }
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        newRowId(row);
        DynamicObject before = rows.get(rowIndex);
        if (row.containsProperty("pid") && before.containsProperty("pid")) {
            row.set("pid", before.get("pid"));
            if (row.containsProperty("level") && before.containsProperty("level")) {
                row.set("level", before.get("level"));
            }
        }
        rows.add(rowIndex, row);
        resequence(rows);
        currentRows.put(entryKey, rowIndex);
        return rowIndex;
    }

    private static void newRowId(DynamicObject row) {
        if (row.containsProperty("id") && MemoryStore.pkKey(row.get("id")) instanceof Long
                && (Long) MemoryStore.pkKey(row.get("id")) == 0L) {
            row.set("id", MemoryStore.nextId());
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.clear();
        currentRows.remove(entryKey);
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        if (rowIndexes == null || rowIndexes.length == 0) {
            return;
        }
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size() && (i == sorted.length - 1 || sorted[i] != sorted[i + 1])) {
                rows.remove(sorted[i]);
            }
        }
        resequence(rows);
        Integer cur = currentRows.get(entryKey);
        if (cur != null && cur >= rows.size()) {
            currentRows.put(entryKey, rows.size() - 1);
        }
    }

    /**
     * In this stub the call has no effect, whereas on the platform it sets whether the model
     * counts as changed.
     */
    @Override
    public void setDataChanged(boolean changed) {
    }

    /** Numbers the rows (seq) of every entry in order. */
    @Override
    public void updateCache() {
        relink(dataEntity);
    }

    private void relink(DynamicObject obj) {
        for (IDataEntityProperty ip : obj.getDynamicObjectType().getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p.isEntry()) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                resequence(rows);
                for (DynamicObject row : rows) {
                    relink(row);
                }
            }
        }
    }

    /**
     * Makes the given rows the rows of their entry (found by the collection's row type): a collection that is
     * not the entry's own replaces its content. Rows are then numbered in order;
     * tree rows get their level and leaf flag from pid.
     */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        if (rows == null) {
            return;
        }
        String entryKey = rows.getDynamicObjectType() == null ? null : rows.getDynamicObjectType().getName();
        if (entryKey == null && !rows.isEmpty()) {
            entryKey = rows.get(0).getDynamicObjectType().getName();
        }
        if (entryKey == null || !isEntry(entryKey)) {
            return;
        }
        DynamicObjectCollection own = getEntryEntity(entryKey);
        if (own != rows) {
            List<DynamicObject> copy = new ArrayList<>(rows);
            own.clear();
            own.addAll(copy);
        }
        for (DynamicObject row : own) {
            newRowId(row);
        }
        resequence(own);
        if (properties.get(entryKey).getItemType().isTree()) {
            TreeEntryUtils.refreshTree(own);
        }
    }

    private static void resequence(DynamicObjectCollection rows) {
        int seq = 1;
        for (DynamicObject row : rows) {
            if (row.containsProperty("seq")) {
                row.set("seq", seq);
            }
            seq++;
        }
    }
}
