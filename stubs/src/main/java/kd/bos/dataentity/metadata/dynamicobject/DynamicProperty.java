// Stand-in for the platform, written from the project's calls.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicProperty implements kd.bos.dataentity.metadata.IDataEntityProperty {
    protected final String name;
    protected final Class<?> type;
    protected final Object defaultValue;
    /** text, long, int, bool, date, decimal, localetext, ref, entry, mulref. */
    public String kind = "text", column, refEntity;
    public DynamicObjectType itemType;

    public DynamicProperty(String name, Class<?> type, Object defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    public String getName() { return name; }

    public Class<?> getPropertyType() { return type; }

    public Object getDefaultValue() { return defaultValue; }
}
