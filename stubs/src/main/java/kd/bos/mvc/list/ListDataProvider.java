// Stand-in for the platform, written from the project's calls.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {
    private String entityId;
    private String selectFields = "id";
    private String orderByExpr;
    private List<QFilter> qFilters = new ArrayList<>();

    void init(String entityId, String selectFields, List<QFilter> qFilters, String orderByExpr) {
        this.entityId = entityId;
        this.selectFields = selectFields;
        this.qFilters = qFilters;
        this.orderByExpr = orderByExpr;
    }
    public String getEntityId() { return entityId; }
    public List<QFilter> getQFilters() { return qFilters; }
    public String getOrderByExpr() { return orderByExpr; }

    public DynamicObjectCollection getData(int start, int limit) {
        try (DataSet ds = QueryServiceHelper.queryDataSet("ListDataProvider", entityId, selectFields,
                qFilters.toArray(new QFilter[0]), orderByExpr, start + limit)) {
            return ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
        }
    }

    /** The result a provider kept of its last getData (none here: the default provider counts). */
    public QueryResult getQueryResult() { return null; }

    public int getRealCount() {
        if (getQueryResult() != null) return getQueryResult().getDataCount();
        return QueryServiceHelper.query(entityId, "id", qFilters.toArray(new QFilter[0]), null).size();
    }
}
