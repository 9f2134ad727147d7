// Stand-in for the host platform's show-form helper: only the members this project calls.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

/** Builds the parameter of a list opened to pick rows (a lookup list) of an entity. */
public final class ShowFormHelper {
    private ShowFormHelper() {
    }

    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        return createShowListForm(formId, isMultiSelect, ShowType.Modal.getValue());
    }

    /** showType: value of a {@link ShowType}, e.g. 2 = modal. */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int showType) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId(formId);
        p.setBillFormId(formId);
        p.setLookUp(true);
        p.setMultiSelect(isMultiSelect);
        p.getOpenStyle().setShowType(ShowType.fromValue(showType));
        return p;
    }

    /** The last flag is kept as the custom param "showApproved" of the list. */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int showType,
                                                       boolean showApproved) {
        ListShowParameter p = createShowListForm(formId, isMultiSelect, showType);
        p.setCustomParam("showApproved", showApproved);
        return p;
    }
}
