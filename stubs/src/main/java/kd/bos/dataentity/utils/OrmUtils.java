// Stand-in for the platform, written from the project's calls.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class OrmUtils {
    /** The entity type whose records are read as this class (its "class" in entities.json). */
    public static DynamicObjectType getDataEntityType(Class<?> c) {
        for (MainEntityType t : EntityMetadataCache.all().values()) {
            if (c.getName().equals(t.javaClass)) return t;
        }
        throw new IllegalArgumentException(c + " names no entity");
    }
}
