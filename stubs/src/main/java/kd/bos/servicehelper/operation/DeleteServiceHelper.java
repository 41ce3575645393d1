// Stand-in for the platform, written from the project's calls.
package kd.bos.servicehelper.operation;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.db.Orm;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DeleteServiceHelper {
    public static int delete(String entity, Object[] pks) { return Orm.delete(EntityMetadataCache.getDataEntityType(entity), pks); }

    public static int delete(String entity, QFilter[] filters) {
        return delete(entity, QueryServiceHelper.query(entity, "id", filters).stream().map(d -> d.get("id")).distinct().toArray());
    }
}
