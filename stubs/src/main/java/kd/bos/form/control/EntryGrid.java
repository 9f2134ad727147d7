// Stand-in for the host platform's entry grid control: only the members this project calls.
package kd.bos.form.control;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.events.HyperLinkClickListener;

/**
 * The grid showing an entry (its key is the entry name). It keeps the rows the user selected and the column
 * properties the plug-ins set.
 */
public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final Map<String, Map<String, Object>> columnProperties = new LinkedHashMap<>();

    /** The listener gets hyperLinkClick when a hyperlink cell of this grid is clicked. */
    public void addHyperClickListener(HyperLinkClickListener listener) {
        addListener(listener);
    }

    /** Selected row indexes (0-based, ascending), empty when nothing is selected. */
    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** The user selects the rows; focusRow is the one with the focus. */
    public void selectRows(int[] rows, int focusRow) {
        int[] sorted = rows == null ? new int[0] : Arrays.stream(rows).filter(r -> r >= 0).distinct().sorted().toArray();
        this.selectRows = sorted;
    }

    /** The user selects one row. */
    public void selectRows(int row) {
        selectRows(new int[]{row}, row);
    }

    /** false expands every row of a tree grid, true collapses them. */
    public void setCollapse(boolean collapse) {
    }

    /** Sets one property (e.g. "bc" back colour) of a column; null clears it to the default. */
    public void setColumnProperty(String columnKey, String property, Object value) {
        columnProperties.computeIfAbsent(columnKey, k -> new LinkedHashMap<>()).put(property, value);
    }

    /** Column properties set so far, by column key then property name. */
    public Map<String, Map<String, Object>> getColumnProperties() {
        return columnProperties;
    }
}
