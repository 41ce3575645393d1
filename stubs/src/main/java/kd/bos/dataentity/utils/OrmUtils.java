// Stand-in for the platform, written from the project's calls.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class OrmUtils {
    /** The entity type of a class that names its entity in ENTITY_NUMBER; records read with it become that class. */
    public static DynamicObjectType getDataEntityType(Class<?> c) {
        try {
            MainEntityType t = EntityMetadataCache.getDataEntityType((String) c.getField("ENTITY_NUMBER").get(null));
            t.javaClass = c;
            return t;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(c + " names no entity", e);
        }
    }
}
