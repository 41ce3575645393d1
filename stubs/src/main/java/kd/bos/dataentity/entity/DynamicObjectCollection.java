// Stand-in for the platform, written from the project's calls.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObjectType type;

    public DynamicObjectCollection() { this(null, null); }

    /**
     * The parent is ignored; the platform's collection keeps it.
     */
    public DynamicObjectCollection(DynamicObjectType type, Object parent) { this.type = type; }

    public DynamicObjectType getDynamicObjectType() { return type; }
}
