// Stand-in for the platform, written from the project's calls.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.db.Conv;

/** Property bag over a type; names are case-insensitive, a dotted name walks references. */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty p : type.getProperties()) {
            Object v = p.getDefaultValue();
            if (p.itemType != null) v = new DynamicObjectCollection(p.itemType, this);
            else if (loc(p)) v = new OrmLocaleValue();
            values.put(p.getName().toLowerCase(), v);
        }
    }

    private static boolean loc(DynamicProperty p) {
        return p != null && p.getPropertyType() != null && ILocaleString.class.isAssignableFrom(p.getPropertyType());
    }

    public DynamicObjectType getDataEntityType() { return type; }

    public DynamicObjectType getDynamicObjectType() { return type; }

    public Object get(String name) {
        String k = name.toLowerCase();
        if (values.containsKey(k)) return values.get(k);
        int dot = k.indexOf('.');
        if (dot > 0 && get(k.substring(0, dot)) instanceof DynamicObject d) return d.get(k.substring(dot + 1));
        // A name that is not a property gives null here, while the platform's DynamicObject
        // throws.
        return null;
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (value instanceof String s && loc(p)) {
            OrmLocaleValue v = new OrmLocaleValue();
            if (get(name) instanceof Map<?, ?> old) old.forEach((a, b) -> v.put(String.valueOf(a), (String) b));
            v.setLocaleValue(s);
            value = v;
        }
        // A name that is not a property is still stored here, while the platform's set throws.
        values.put(name.toLowerCase(), value);
    }

    public Object getPkValue() { return get("id"); }

    public String getString(String name) { return Conv.str(get(name)); }

    public long getLong(String name) { return Conv.toLong(get(name)); }

    public int getInt(String name) { return (int) Conv.toLong(get(name)); }

    public boolean getBoolean(String name) { return Conv.toBool(get(name)); }

    public DynamicObject getDynamicObject(String name) { return (DynamicObject) get(name); }

    public DynamicObjectCollection getDynamicObjectCollection(String name) { return (DynamicObjectCollection) get(name); }

    /** A localized value; a plain text value is taken as the current language's text. */
    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v == null || v instanceof LocaleString ? (LocaleString) v : new OrmLocaleValue(v.toString());
    }
}
