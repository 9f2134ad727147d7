// Stand-in for the host platform's hyperlink click event: only the members this project calls.
package kd.bos.form.events;

import java.util.EventObject;

/** A hyperlink field or cell was clicked: the field name and the entry row (-1 for a header field). */
public class HyperLinkClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private String fieldName;
    private int rowIndex = -1;

    public HyperLinkClickEvent(Object source) {
        super(source);
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }
}
