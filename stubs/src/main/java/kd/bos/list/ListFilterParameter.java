// Stand-in for the host platform's list filter parameter: only the members this project calls.
package kd.bos.list;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** The filters a list opens with: a list of query filters, one extra filter and an order-by expression. */
public class ListFilterParameter implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<QFilter> qFilters = new ArrayList<>();
    private QFilter filter;
    private String orderBy;

    public ListFilterParameter() {
    }

    public ListFilterParameter(List<QFilter> qFilters, String orderBy) {
        setQFilters(qFilters);
        this.orderBy = orderBy;
    }

    /** The live list: filters added to it apply to the list. */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** Replaces the filters (kept in a list of its own, so later additions work). */
    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters == null ? new ArrayList<>() : new ArrayList<>(qFilters);
    }

    /** Sets the single extra filter (replaces the previous one). */
    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /** Every filter of the parameter: the list, then the extra filter. */
    public List<QFilter> allFilters() {
        List<QFilter> all = new ArrayList<>();
        for (QFilter f : qFilters) {
            if (f != null) {
                all.add(f);
            }
        }
        if (filter != null) {
            all.add(filter);
        }
        return all;
    }
}
