// Stand-in for the host platform's field change record: only the members this project calls.
package kd.bos.entity.datamodel.events;

/** One changed value: the row (0 for header fields), old and new value. */
public class ChangeData {
    private int rowIndex;
    private Object oldValue;
    private Object newValue;

    public ChangeData() {
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public void setOldValue(Object oldValue) {
        this.oldValue = oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public void setNewValue(Object newValue) {
        this.newValue = newValue;
    }
}
