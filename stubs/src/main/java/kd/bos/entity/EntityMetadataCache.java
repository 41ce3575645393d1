// Stand-in for the platform, written from the project's calls.
package kd.bos.entity;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Entity metadata read from bec/entities.json. */
public class EntityMetadataCache {
    private static Map<String, MainEntityType> all;

    public static synchronized Map<String, MainEntityType> all() {
        if (all == null) {
            try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/bec/entities.json")) {
                Map<String, MainEntityType> m = new LinkedHashMap<>();
                for (Map.Entry<String, JsonNode> e : new ObjectMapper().readTree(in).properties())
                    m.put(e.getKey(), type(e.getKey(), e.getValue(), null, "fid"));
                all = m;
            } catch (Exception e) {
                throw new IllegalStateException("cannot read bec/entities.json", e);
            }
        }
        return all;
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        MainEntityType t = entityNumber == null ? null : all().get(entityNumber.toLowerCase());
        if (t == null) throw new IllegalArgumentException("unknown entity: " + entityNumber);
        return t;
    }

    /** The type of a form without an entity (the form runtime's dialogs), from a node in this file's format. */
    public static MainEntityType formType(String name, JsonNode n) { return type(name, n, null, "fid"); }

    private static MainEntityType type(String name, JsonNode n, String parent, String key) {
        MainEntityType t = new MainEntityType(name);
        t.table = n.path("table").asText();
        t.javaClass = n.path("class").asText(null);
        t.stringKey = "string".equals(n.path("key").asText());
        t.keyColumn = key;
        t.parentColumn = parent;
        t.addProperty(prop("id", t.stringKey ? "text" : "long", key));
        for (Map.Entry<String, JsonNode> e : n.path("fields").properties()) {
            JsonNode f = e.getValue();
            String fn = e.getKey().toLowerCase(), kind = f.isTextual() ? f.asText() : f.path("type").asText();
            DynamicProperty p = prop(fn, kind, f.path("column").asText("f" + fn));
            p.refEntity = f.path("entity").asText(null);
            if ("entry".equals(kind)) p.itemType = type(fn, f, f.path("parent").asText("fid"), "fentryid");
            if ("mulref".equals(kind)) {
                MainEntityType m = new MainEntityType(fn);
                m.table = f.path("table").asText();
                m.keyColumn = "fpkid";
                m.parentColumn = "fid";
                m.addProperty(prop("id", "long", "fpkid"));
                DynamicProperty b = prop("fbasedataid", "ref", "fbasedataid");
                b.refEntity = p.refEntity;
                m.addProperty(b);
                p.itemType = m;
            }
            t.addProperty(p);
        }
        return t;
    }

    private static DynamicProperty prop(String name, String kind, String column) {
        Class<?> c = switch (kind) {
            case "long" -> Long.class;
            case "int" -> Integer.class;
            case "bool" -> Boolean.class;
            case "date" -> Date.class;
            case "decimal" -> BigDecimal.class;
            case "localetext" -> OrmLocaleValue.class;
            case "ref" -> DynamicObject.class;
            case "entry", "mulref" -> DynamicObjectCollection.class;
            default -> String.class;
        };
        Object def = switch (kind) {
            case "long" -> 0L;
            case "int" -> 0;
            case "bool" -> false;
            case "decimal" -> BigDecimal.ZERO;
            case "text" -> "";
            default -> null;
        };
        DynamicProperty p = new DynamicProperty(name, c, def);
        p.kind = kind;
        p.column = column;
        return p;
    }
}
