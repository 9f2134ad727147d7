// Stand-in for the host platform's form data model: only the members this project calls.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The data entity a form edits, with entry navigation and change notification. */
public interface IDataModel {
    DynamicObjectType getDataEntityType();

    DynamicObject getDataEntity();

    /** includeEntry: the same object; entries are always held in it. */
    DynamicObject getDataEntity(boolean includeEntry);

    Object getValue(String name);

    Object getValue(String name, int rowIndex);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int rowIndex);

    /** Stops propertyChanged notification until endInit. */
    void beginInit();

    void endInit();

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int rowIndex);

    /** Appends a row to the entry and returns its index. */
    int createNewEntryRow(String entryKey);

    void deleteEntryData(String entryKey);

    void deleteEntryRows(String entryKey, int[] rowIndexes);

    void setDataChanged(boolean changed);

    /** Takes the current data entity as the cached (unchanged) state. */
    void updateCache();

    /** Puts the given rows back as the entry's rows (the collection's own entry). */
    void updateEntryCache(DynamicObjectCollection rows);
}
