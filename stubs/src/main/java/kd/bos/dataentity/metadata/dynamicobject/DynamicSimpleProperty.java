// Stand-in for the platform, written from the project's calls.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicSimpleProperty extends DynamicProperty {
    public DynamicSimpleProperty(String name, Class<?> type, Object defaultValue) { super(name, type, defaultValue); }
}
