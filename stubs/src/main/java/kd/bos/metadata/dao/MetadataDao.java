// Stand-in for the platform, written from the project's calls.
package kd.bos.metadata.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MetadataDao {
    /** The design metadata id of an entity (bos_entityobject) or form (bos_formmeta) number; null if none. */
    public static String getIdByNumber(String number, MetaCategory category) {
        DynamicObject d = QueryServiceHelper.queryOne(category == MetaCategory.Entity ? "bos_entityobject" : "bos_formmeta", "id",
                new QFilter("number", "=", number).toArray());
        return d == null ? null : d.getString("id");
    }
}
