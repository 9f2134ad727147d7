// Stand-in for the host platform's list show parameter: only the members this project calls.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/** What list to open: the bill form it lists, its filters, and whether it is a (multi-select) lookup. */
public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean lookUp;
    private boolean multiSelect;
    private int f7Style;
    private boolean f7ClickByFilter;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    public ListShowParameter() {
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public int getF7Style() {
        return f7Style;
    }

    public void setF7Style(int f7Style) {
        this.f7Style = f7Style;
    }

    public boolean isF7ClickByFilter() {
        return f7ClickByFilter;
    }

    public void setF7ClickByFilter(boolean f7ClickByFilter) {
        this.f7ClickByFilter = f7ClickByFilter;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    @Override
    public String toString() {
        String s = super.toString();
        StringBuilder sb = new StringBuilder(s.substring(0, s.length() - 1));
        if (lookUp) {
            sb.append(", lookUp").append(multiSelect ? ", multiSelect" : "");
        }
        if (f7Style != 0) {
            sb.append(", f7Style=").append(f7Style);
        }
        if (!listFilterParameter.allFilters().isEmpty()) {
            sb.append(", filters=").append(listFilterParameter.allFilters());
        }
        if (listFilterParameter.getOrderBy() != null) {
            sb.append(", orderBy=").append(listFilterParameter.getOrderBy());
        }
        return sb.append('}').toString();
    }
}
