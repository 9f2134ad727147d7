// Stand-in for the host platform's list view: only the members this project calls, plus what a run reads.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

/**
 * An open list of an entity's records. Besides the form view's state it keeps the filter panel, the filter values
 * the user chose, the data provider, the filters and order the rows were last loaded with, the loaded rows, the
 * selected rows and the focused row, so that a run or a test can read them.
 */
public class ListView extends FormView implements IListView {
    /** Key of the filter panel control. */
    public static final String FILTER_CONTAINER_KEY = "filtercontainerap";

    /** Common filter values chosen in the panel: field name -> values (defaults first, then each search). */
    public final Map<String, List<Object>> commonFilterValues = new LinkedHashMap<>();
    /** Custom filter rows of the last search: "FieldName", "Compare", "Value" -> values. */
    public final List<Map<String, List<Object>>> customFilterValues = new ArrayList<>();
    /** The common filter columns of the panel (as the plug-ins left them in filterContainerInit). */
    public final List<FilterColumn> commonFilterColumns = new ArrayList<>();

    private final FilterContainer filterContainer = new FilterContainer();
    private ListDataProvider dataProvider;
    private List<QFilter> loadedFilters = new ArrayList<>();
    private String loadedOrderBy;
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private Object focusRowPkId;
    private int pageSize = 1000;

    public ListView(ListShowParameter parameter, MainEntityType entityType) {
        super(parameter, entityType, new FormDataModel(entityType));
        filterContainer.setKey(FILTER_CONTAINER_KEY);
        getControls().put(FILTER_CONTAINER_KEY, filterContainer);
    }

    public ListShowParameter getListShowParameter() {
        return (ListShowParameter) getFormShowParameter();
    }

    @Override
    public String getBillFormId() {
        String billFormId = getListShowParameter().getBillFormId();
        return billFormId != null ? billFormId : getEntityType().getName();
    }

    public FilterContainer getFilterContainer() {
        return filterContainer;
    }

    public ListDataProvider getDataProvider() {
        return dataProvider;
    }

    public void setDataProvider(ListDataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }

    /** The filters the rows were last loaded with (after setFilter, main-org filter included). */
    public List<QFilter> getLoadedFilters() {
        return loadedFilters;
    }

    public String getLoadedOrderBy() {
        return loadedOrderBy;
    }

    public void setLoaded(List<QFilter> filters, String orderBy) {
        this.loadedFilters = filters == null ? new ArrayList<>() : filters;
        this.loadedOrderBy = orderBy;
    }

    /** The rows of the last load, as the data provider returned them. */
    public DynamicObjectCollection getRows() {
        return rows;
    }

    public void setRows(DynamicObjectCollection rows) {
        this.rows = rows == null ? new DynamicObjectCollection() : rows;
    }

    public int getPageSize() {
        return pageSize;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows == null ? new ListSelectedRowCollection() : selectedRows;
    }

    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    public void setFocusRowPkId(Object focusRowPkId) {
        this.focusRowPkId = focusRowPkId;
    }

    @Override
    public void refresh() {
        ListRuntime.load(this);
    }
}
