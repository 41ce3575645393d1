// Stand-in for the platform, written from the project's calls.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObjectType {
    protected String name;
    private final Map<String, DynamicProperty> props = new LinkedHashMap<>();

    public DynamicObjectType() { }

    public DynamicObjectType(String name) { this.name = name; }

    public String getName() { return name; }

    public DynamicProperty getProperty(String name) { return name == null ? null : props.get(name.toLowerCase()); }

    public Collection<DynamicProperty> getProperties() { return props.values(); }

    public void addProperty(DynamicProperty p) { props.putIfAbsent(p.getName().toLowerCase(), p); }
}
