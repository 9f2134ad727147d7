// Stand-in for the host platform's list data provider: only the members this project calls.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QueryEngine;

/**
 * Loads a list's rows from the store: the listed entity's records matching the list's filters, in the list's
 * order. Plug-ins subclass it (beforeCreateListDataProvider) to enrich each page after super.getData.
 */
public class ListDataProvider {
    private MainEntityType entityType;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;

    public ListDataProvider() {
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters == null ? new ArrayList<>() : new ArrayList<>(qFilters);
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /**
     * The page of rows from index start (0-based), at most limit rows (limit <= 0: all the rest): detached copies
     * of the stored records of the entity that satisfy every filter, sorted by the order-by expression.
     */
    public DynamicObjectCollection getData(int start, int limit) {
        if (entityType == null) {
            throw new IllegalStateException("The list data provider has no entity type");
        }
        List<DynamicObject> all = QueryEngine.load(entityType.getName(), qFilters.toArray(new QFilter[0]), orderBy, -1);
        int from = Math.max(start, 0);
        int to = limit <= 0 ? all.size() : (int) Math.min((long) from + limit, all.size());
        DynamicObjectCollection page = new DynamicObjectCollection(entityType, null);
        if (from < all.size()) {
            page.addAll(all.subList(from, to));
        }
        return page;
    }
}
