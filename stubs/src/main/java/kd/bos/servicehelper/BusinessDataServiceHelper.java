// Stand-in for the platform, written from the project's calls.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.host.db.Orm;
import kd.bos.orm.query.QFilter;

/** Whole records: references loaded as records, entries as collections, localized fields in every language. */
public class BusinessDataServiceHelper {
    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) { return pk == null ? null : Orm.load((MainEntityType) type, pk); }

    public static DynamicObject loadSingle(Object pk, String entity) { return loadSingle(pk, EntityMetadataCache.getDataEntityType(entity)); }

    /**
     * The selector is ignored here, so whole records come back; the platform loads only the listed
     * properties for these selector overloads.
     */
    public static DynamicObject loadSingle(String entity, String selector, QFilter[] filters) {
        DynamicObject[] all = load(entity, selector, filters);
        return all.length == 0 ? null : all[0];
    }

    public static DynamicObject[] load(String entity, String selector, QFilter[] filters) {
        MainEntityType t = EntityMetadataCache.getDataEntityType(entity);
        return QueryServiceHelper.query(entity, "id", filters).stream().map(d -> d.get("id")).distinct()
                .map(id -> Orm.load(t, id)).toArray(DynamicObject[]::new);
    }

    public static DynamicObject newDynamicObject(String entity) { return new DynamicObject(EntityMetadataCache.getDataEntityType(entity)); }
}
