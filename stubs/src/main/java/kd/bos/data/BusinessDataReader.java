// Stand-in for the platform, written from the project's calls.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.host.db.Orm;

public class BusinessDataReader {
    /** The stored record, or an instance of the type's class built from it; null if not stored. */
    public static Object read(Object pk, DynamicObjectType type, boolean loadReferenceData) {
        MainEntityType t = (MainEntityType) type;
        DynamicObject d = pk == null ? null : Orm.load(t, pk);
        if (d == null || t.javaClass == null) return d;
        try {
            return Class.forName(t.javaClass).getConstructor(DynamicObject.class).newInstance(d);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
