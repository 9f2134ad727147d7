// Stand-in for the host platform's data-set row: only the members this project calls.
package kd.bos.algo;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.utils.ObjectConverter;

public class Row {
    private final List<String> columns;
    private final Object[] values;

    public Row(List<String> columns, Object[] values) {
        this.columns = columns;
        this.values = values;
    }

    private int index(String name) {
        int i = columns.indexOf(name);
        if (i < 0) {
            for (int k = 0; k < columns.size(); k++) {
                if (columns.get(k).equalsIgnoreCase(name)) {
                    return k;
                }
            }
            throw new IllegalArgumentException("No field " + name + " in " + columns);
        }
        return i;
    }

    public Object get(String name) {
        return values[index(name)];
    }

    public String getString(String name) {
        return ObjectConverter.toStr(get(name));
    }

    public Long getLong(String name) {
        return ObjectConverter.toLong(get(name));
    }

    public Date getDate(String name) {
        return ObjectConverter.toDate(get(name));
    }
}
