// Stand-in for the platform, written from the project's calls.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.db.Orm;

public class SaveServiceHelper {
    /** Inserts new records (new long ids) and updates stored ones, with entries and localized rows. */
    public static DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject d : objects) Orm.save(d);
        return objects;
    }
}
