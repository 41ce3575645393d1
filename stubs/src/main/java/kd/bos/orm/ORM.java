// Stand-in for the platform, written from the project's calls.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.db.Orm;
import kd.bos.orm.query.QFilter;

/** Queries whose localized fields hold OrmLocaleValue (every language with the multi-language hint). */
public class ORM {
    private final Hint hint = new Hint();

    public static ORM create() { return new ORM(); }

    public Hint hint() { return hint; }

    public boolean exists(String entity, Object pk) {
        return Orm.select(entity, "id", new QFilter("id", "=", pk).toArray(), null, 1, Orm.PLAIN).hasNext();
    }

    public DynamicObjectCollection query(String entity, String selector, QFilter[] filters) {
        return Orm.plain(Orm.select(entity, selector, filters, null, 0, hint.multiLang ? Orm.ALL_LANGS : Orm.LOCALE), 0, 0, entity);
    }

    public DynamicObject queryOne(String entity, String selector, QFilter[] filters) {
        DynamicObjectCollection c = query(entity, selector, filters);
        return c.isEmpty() ? null : c.get(0);
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds, int start, int limit) {
        return Orm.plain((ListDataSet) ds, start, limit, "plain");
    }

    public static class Hint {
        private boolean multiLang;

        public void setLoadMultiLang(boolean multiLang) { this.multiLang = multiLang; }
    }
}
