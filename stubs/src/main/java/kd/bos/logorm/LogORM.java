// Stand-in for the platform, written from the project's calls.
package kd.bos.logorm;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.host.db.Orm;
import kd.bos.orm.query.QFilter;

/** The log store, held in the same database. */
public class LogORM {
    public static LogORM create() { return new LogORM(); }

    public DataSet queryDataSet(String entity, String selector, QFilter[] filters, int limit, int start) {
        ListDataSet ds = Orm.select(entity, selector, filters, null, limit > 0 ? start + limit : 0, Orm.PLAIN);
        for (int i = 0; i < start && ds.hasNext(); i++) ds.next();
        return ds;
    }
}
