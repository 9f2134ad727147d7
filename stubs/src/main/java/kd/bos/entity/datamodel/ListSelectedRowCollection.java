// Stand-in for the host platform's selected list rows: only the members this project calls.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

/** The rows picked in a list, in selection order (what a lookup list returns to its caller). */
public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;

    public ListSelectedRowCollection() {
    }
}
