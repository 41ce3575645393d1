// Stand-in for the platform, written from the project's calls.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.host.db.Conv;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The data model of a view over one DynamicObject; setValue fires propertyChanged to the plugins. */
public class DataModel implements IDataModel {
    private final FormView view;
    private final DynamicObjectType type, formType;
    private DynamicObject data, formData;
    private boolean changed;

    /** formType: the form's own fields that the entity does not store (may be null). */
    public DataModel(FormView view, DynamicObjectType type, DynamicObjectType formType) {
        this.view = view;
        this.type = type;
        this.formType = formType;
    }

    /** The type of a form without an entity, from the registry's field list (entities.json format). */
    public static DynamicObjectType formType(String formId, JsonNode fields) {
        JsonNode n = JsonNodeFactory.instance.objectNode().set("fields", fields == null ? JsonNodeFactory.instance.objectNode() : fields);
        return EntityMetadataCache.formType(formId, n);
    }

    /** The top-level field names of a type, without its key and entries. */
    public static List<String> fieldNames(DynamicObjectType t) {
        List<String> names = new ArrayList<>();
        for (DynamicProperty p : t.getProperties())
            if (p.itemType == null) names.add(p.getName());
        return names;
    }

    public void createNewData() { setData(new DynamicObject(type)); }

    public void setData(DynamicObject d) {
        data = d;
        formData = formType == null ? null : new DynamicObject(formType);
        changed = false;
    }

    public DynamicObject getFormData() { return formData; }

    public DynamicObject getDataEntity() { return data; }
    public boolean getDataChanged() { return changed; }
    public void setDataChanged(boolean c) { changed = c; }

    /** The property of a field and the entry that holds it (null entry for a head field). */
    private DynamicProperty[] find(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) return new DynamicProperty[] {p, null};
        if (formType != null && formType.getProperty(name) != null) return new DynamicProperty[] {formType.getProperty(name), formType.getProperty("id")};
        for (DynamicProperty e : type.getProperties())
            if ("entry".equals(e.kind) && e.itemType.getProperty(name) != null) return new DynamicProperty[] {e.itemType.getProperty(name), e};
        return null;
    }

    public DynamicProperty property(String name) {
        DynamicProperty[] f = find(name);
        return f == null ? null : f[0];
    }

    /** The field's kind ("text", "ref", "entry", ...), or null when the model has no such field. */
    public String fieldType(String name) {
        DynamicProperty p = property(name);
        return p == null ? null : p.kind;
    }

    private DynamicObject target(DynamicProperty[] f, int row, boolean create) {
        if (f[1] == null) return data;
        if (formType != null && f[1] == formType.getProperty("id")) return formData;
        DynamicObjectCollection c = data.getDynamicObjectCollection(f[1].getName());
        while (create && c.size() <= row) c.add(new DynamicObject(c.getDynamicObjectType()));
        return row < c.size() ? c.get(row) : null;
    }

    public Object getValue(String name) { return getValue(name, 0); }

    public Object getValue(String name, int row) {
        DynamicProperty[] f = find(name);
        DynamicObject d = f == null ? null : target(f, row, false);
        if (d == null) return null;
        Object v = d.get(name);
        return v == null && f[0].getPropertyType() == String.class ? "" : v;
    }

    public void setValue(String name, Object value) { setValue(name, value, 0); }

    public void setValue(String name, Object value, int row) {
        DynamicProperty[] f = find(name);
        if (f == null) throw new IllegalArgumentException("no field " + name + " on " + view.getFormId());
        DynamicObject d = target(f, row, true);
        Object old = d.get(name), v = convert(f[0], value, d);
        d.set(name, v);
        if (!Objects.equals(old, d.get(name))) {
            changed = true;
            PropertyChangedArgs e = new PropertyChangedArgs(f[0], new ChangeData[] {new ChangeData(d.get(name))});
            view.fire(p -> p.propertyChanged(e));
        }
    }

    /** A value as the field stores it: text as text, numbers, flags, dates, references loaded by key. */
    static Object convert(DynamicProperty p, Object v, DynamicObject owner) {
        if (v == null) return "bool".equals(p.kind) ? Boolean.FALSE : null;
        switch (p.kind) {
            case "long": return Conv.toLong(v);
            case "int": return (int) Conv.toLong(v);
            case "bool": return Conv.toBool(v);
            case "date": return Conv.toDate(v);
            case "decimal": return Conv.toDec(v);
            case "ref": return ref(p.refEntity, v);
            case "mulref":
                DynamicObjectCollection c = new DynamicObjectCollection(p.itemType, owner);
                for (Object o : v instanceof Collection ? (Collection<?>) v : List.of(v)) {
                    if (o instanceof DynamicObject && ((DynamicObject) o).getDynamicObjectType() == p.itemType) {
                        c.add((DynamicObject) o);
                        continue;
                    }
                    DynamicObject item = new DynamicObject(p.itemType);
                    item.set("fbasedataid", ref(p.refEntity, o));
                    c.add(item);
                }
                return c;
            case "localetext": return v instanceof String || v instanceof java.util.Map ? v : v.toString();
            case "entry": return v;
            default: return v instanceof String ? v : v.toString();
        }
    }

    private static DynamicObject ref(String entity, Object v) {
        MainEntityType t = EntityMetadataCache.getDataEntityType(entity);
        Object pk = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        if (pk == null || pk.toString().isBlank()) return null;
        DynamicObject d = BusinessDataServiceHelper.loadSingle(t.stringKey ? pk.toString() : (Object) Conv.toLong(pk), t);
        return d != null ? d : v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getEntryEntity(String entryName) { return data.getDynamicObjectCollection(entryName); }

    /**
     * Adds a blank row and fires no event to the plugins, whereas the platform's model fires
     * beforeAddRow and afterAddRow around the new row.
     */
    public int createNewEntryRow(String entryName) {
        DynamicObjectCollection c = getEntryEntity(entryName);
        c.add(new DynamicObject(c.getDynamicObjectType()));
        return c.size() - 1;
    }

    public int[] batchCreateNewEntryRow(String entryName, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) rows[i] = createNewEntryRow(entryName);
        return rows;
    }
}
