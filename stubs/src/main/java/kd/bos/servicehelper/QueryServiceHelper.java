// Stand-in for the platform, written from the project's calls.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.db.Orm;
import kd.bos.orm.query.QFilter;

/** Plain queries: localized fields give the current language's text. */
public class QueryServiceHelper {
    public static DataSet queryDataSet(String algoKey, String entity, String selector, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, selector, filters, orderBy, 0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selector, QFilter[] filters, String orderBy, int top) {
        return Orm.select(entity, selector, filters, orderBy, top, Orm.PLAIN);
    }

    public static DynamicObjectCollection query(String entity, String selector, QFilter[] filters) {
        return query(entity, selector, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selector, QFilter[] filters, String orderBy) {
        return Orm.plain(Orm.select(entity, selector, filters, orderBy, 0, Orm.PLAIN), 0, 0, entity);
    }

    public static DynamicObject queryOne(String entity, String selector, QFilter[] filters) {
        DynamicObjectCollection c = Orm.plain(Orm.select(entity, selector, filters, null, 1, Orm.PLAIN), 0, 0, entity);
        return c.isEmpty() ? null : c.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return Orm.select(entity, "id", filters, null, 1, Orm.PLAIN).hasNext();
    }
}
