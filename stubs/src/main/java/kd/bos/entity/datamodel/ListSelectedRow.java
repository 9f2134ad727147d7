// Stand-in for the host platform's selected list row: only the members this project calls.
package kd.bos.entity.datamodel;

import java.io.Serializable;

/** One row picked in a list: its primary key, number and name. */
public class ListSelectedRow implements Serializable {
    private static final long serialVersionUID = 1L;
    private Object primaryKeyValue;
    private String number;
    private String name;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "{pk=" + primaryKeyValue + (number == null ? "" : ", number=" + number)
            + (name == null ? "" : ", name=" + name) + "}";
    }
}
