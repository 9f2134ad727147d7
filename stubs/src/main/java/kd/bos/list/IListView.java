// Stand-in for the host platform's list view: only the members this project calls.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

/** An open list: the bill form it lists and its selected rows. */
public interface IListView extends IFormView {
    /** Number of the entity (bill form) the list shows. */
    String getBillFormId();

    /** Rows the user selected (empty when none). */
    ListSelectedRowCollection getSelectedRows();

    /** Loads the rows again (setFilter, the data provider, beforePackageData). */
    void refresh();
}
