// Stand-in for the platform, written from the project's calls.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** An entity (or entry) stored in a table: key column, parent id column for entries. */
public class MainEntityType extends DynamicObjectType {
    public String table, keyColumn = "fid", parentColumn;
    public boolean stringKey;
    /** The class that records of this entity are read as (entities.json "class"), or null. */
    public String javaClass;

    public MainEntityType(String name) { super(name); }
}
