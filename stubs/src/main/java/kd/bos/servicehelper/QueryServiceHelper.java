// Stand-in for the host platform's flat query service: only the members this project calls (MemoryStore).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QueryEngine;

/** Rows are flat: property names are the selected aliases ("a.b" stays "a.b", "a.b as x" gives "x"); basedata
 *  values come back as ids, multilingual texts as current-locale text; entry fields give one row per entry row. */
public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy,
                                                int top) {
        return QueryEngine.query(entity, selectFields, filters, orderBy, top).toCollection(entity);
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
                                       String orderBy) {
        return queryDataSet(algoKey, entity, selectFields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
                                       String orderBy, int top) {
        QueryEngine.Result r = QueryEngine.query(entity, selectFields, filters, orderBy, top);
        return new DataSet(r.columns, r.rows);
    }

    public static boolean exists(String entity, Object pk) {
        return MemoryStore.find(entity, pk) != null;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !QueryEngine.select(entity, filters).isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject o : QueryEngine.load(entity, filters, orderBy, top)) {
            pks.add(o.getPkValue());
        }
        return pks;
    }
}
