// Stand-in for the platform, written from the project's calls.
package kd.bos.host.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import kd.bos.algo.ListDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;

/** Turns selectors, filters and order over the entity metadata into SQL; loads, saves and deletes records. */
public final class Orm {
    public static final int PLAIN = 0, LOCALE = 1, ALL_LANGS = 2;
    private static final Pattern ITEM = Pattern.compile("(?is)^(.+?)(?:\\s+as)?\\s+([a-z_][\\w]*)$");

    private record Col(String expr, String keyExpr, String lTable, String lCol) { }

    /** One SELECT under construction: joins (with their parameters) made as paths are resolved. */
    private static final class Sql {
        final MainEntityType t;
        final StringBuilder joins = new StringBuilder();
        final List<Object> params = new ArrayList<>();
        final Map<String, String> aliases = new HashMap<>();

        Sql(MainEntityType t) { this.t = t; }

        String join(String key, String template, Object... ps) {
            String a = aliases.get(key);
            if (a == null) {
                aliases.put(key, a = "t" + (aliases.size() + 1));
                joins.append(' ').append(template.replace("%s", a));
                params.addAll(List.of(ps));
            }
            return a;
        }

        Col col(String path) {
            String[] seg = path.trim().toLowerCase().split("\\.");
            MainEntityType cur = t;
            String a = "t0", pre = "";
            for (int i = 0; i < seg.length; i++) {
                boolean last = i == seg.length - 1;
                DynamicProperty p = cur.getProperty(seg[i]);
                if (p == null) return null;
                pre += seg[i] + ".";
                String c = a + "." + p.column;
                switch (p.kind) {
                    case "ref" -> {
                        if (last || (i == seg.length - 2 && seg[i + 1].equals("id"))) return new Col(c, null, null, null);
                        cur = EntityMetadataCache.getDataEntityType(p.refEntity);
                        a = join(pre, "left join " + cur.table + " %s on %s." + cur.keyColumn + " = " + c);
                    }
                    case "entry", "mulref" -> {
                        MainEntityType it = (MainEntityType) p.itemType;
                        a = join(pre, "left join " + it.table + " %s on %s." + it.parentColumn + " = " + a + "." + cur.keyColumn);
                        cur = it;
                        if (last) return p.kind.equals("mulref") ? new Col(a + ".fbasedataid", null, null, null) : null;
                    }
                    case "localetext" -> {
                        if (!last) return null;
                        String k = a + "." + cur.keyColumn;
                        String l = join(a + "#l", "left join " + cur.table + "_l %s on %s.fid = " + k + " and %s.flocaleid = ?", Lang.get().toString());
                        String lc = l + "." + p.column;
                        return new Col("case when " + lc + " is null or " + lc + " = '' then " + c + " else " + lc + " end", k, cur.table + "_l", p.column);
                    }
                    default -> {
                        return last ? new Col(c, null, null, null) : null;
                    }
                }
            }
            return null;
        }

        String where(QFilter f, List<Object> ps) {
            String s = cond(f.getProperty(), f.getCP().trim().toLowerCase(), f.getValue(), ps);
            for (QFilter.QFilterNest n : f.getNests(false)) s = "(" + s + " " + n.getOp() + " " + where(n.getFilter(), ps) + ")";
            return s;
        }

        private String cond(String prop, String cp, Object v, List<Object> ps) {
            String e;
            if (prop.trim().matches("-?\\d+")) e = prop.trim();
            else {
                Col c = col(prop);
                if (c == null) throw new IllegalArgumentException("unknown property " + prop + " of " + t.getName());
                e = c.expr;
            }
            switch (cp) {
                case "in", "not in" -> {
                    List<Object> vs = QFilter.values(v);
                    if (vs.isEmpty()) return cp.equals("in") ? "1 = 0" : "1 = 1";
                    ps.addAll(vs);
                    return e + " " + cp + " (" + "?,".repeat(vs.size() - 1) + "?)";
                }
                case "is null", "is not null" -> { return e + " " + cp; }
                case "ftlike" -> {
                    String s = String.valueOf(v);
                    ps.add(s.contains("%") ? s : "%" + s + "%");
                    return e + " like ?";
                }
                default -> {
                    if (v == null && (cp.equals("=") || cp.equals("<>") || cp.equals("!="))) return e + (cp.equals("=") ? " is null" : " is not null");
                    ps.add(v);
                    return e + " " + cp + " ?";
                }
            }
        }
    }

    /** Runs a query; localized columns give text (PLAIN) or OrmLocaleValue of the current or of all languages. */
    public static ListDataSet select(String entity, String selector, QFilter[] filters, String orderBy, int top, int mode) {
        Sql q = new Sql(EntityMetadataCache.getDataEntityType(entity));
        List<String> names = new ArrayList<>(), items = new ArrayList<>();
        List<Col> locs = new ArrayList<>();
        for (String item : split(selector)) {
            Matcher m = ITEM.matcher(item);
            String expr = m.matches() ? m.group(1).trim() : item, name = m.matches() ? m.group(2) : item;
            Col c = q.col(expr);
            if (c == null && !expr.contains("(")) throw new IllegalArgumentException("unknown field " + expr + " of " + entity);
            items.add((c == null ? expr : c.expr) + " as c" + items.size());
            names.add(name.toLowerCase());
            locs.add(c != null && c.lTable != null ? c : null);
        }
        for (int i = 0; i < locs.size(); i++) if (locs.get(i) != null) items.add(locs.get(i).keyExpr + " as k" + i);
        List<Object> wp = new ArrayList<>();
        List<String> conds = new ArrayList<>();
        if (filters != null) for (QFilter f : filters) if (f != null) conds.add(q.where(f, wp));
        List<String> order = new ArrayList<>();
        for (String o : orderBy == null ? List.<String>of() : split(orderBy)) {
            String[] w = o.trim().split("\\s+");
            Col c = q.col(w[0]);
            int i = names.indexOf(w[0].toLowerCase());
            String dir = w.length > 1 && w[1].equalsIgnoreCase("desc") ? " desc" : "";
            if (c != null) order.add(c.expr + dir);
            else if (i >= 0) order.add("c" + i + dir);
        }
        String sql = "select " + String.join(", ", items) + " from " + q.t.table + " t0" + q.joins
                + (conds.isEmpty() ? "" : " where " + String.join(" and ", conds))
                + (order.isEmpty() ? "" : " order by " + String.join(", ", order))
                + (top > 0 ? " fetch first ? rows only" : "");
        List<Object> ps = new ArrayList<>(q.params);
        ps.addAll(wp);
        if (top > 0) ps.add(top);
        ListDataSet ds = Db.query(sql, ps.toArray());
        List<Object[]> rows = new ArrayList<>();
        for (Object[] r : ds.rows()) {
            Object[] v = new Object[names.size()];
            for (int i = 0; i < v.length; i++) {
                Col c = locs.get(i);
                v[i] = c == null || mode == PLAIN ? r[i] : locale(c.lTable, c.lCol, r[ds.columns().indexOf("k" + i)], r[i], mode == ALL_LANGS);
            }
            rows.add(v);
        }
        return new ListDataSet(names, rows);
    }

    private static List<String> split(String s) {
        List<String> out = new ArrayList<>();
        int depth = 0, from = 0;
        for (int i = 0; i <= s.length(); i++) {
            char ch = i < s.length() ? s.charAt(i) : ',';
            if (ch == '(') depth++;
            if (ch == ')') depth--;
            if (ch == ',' && depth == 0) {
                if (!s.substring(from, i).isBlank()) out.add(s.substring(from, i).trim());
                from = i + 1;
            }
        }
        return out;
    }

    private static OrmLocaleValue locale(String lTable, String col, Object key, Object text, boolean all) {
        OrmLocaleValue v = new OrmLocaleValue();
        if (all && key != null)
            for (Map<String, Object> r : Db.rows("select flocaleid, " + col + " from " + lTable + " where fid = ?", key))
                if (r.get(col) != null) v.put((String) r.get("flocaleid"), (String) r.get(col));
        if (v.get(Lang.get().toString()) == null && text != null && !text.toString().isEmpty()) v.setLocaleValue(text.toString());
        return v;
    }

    /** Rows start .. start+limit-1 of a DataSet as records of one plain type. */
    public static DynamicObjectCollection plain(ListDataSet ds, int start, int limit, String name) {
        DynamicObjectType type = new DynamicObjectType(name);
        for (String c : ds.columns()) type.addProperty(new DynamicSimpleProperty(c, Object.class, null));
        DynamicObjectCollection out = new DynamicObjectCollection(type, null);
        List<Object[]> rows = ds.rows();
        for (int i = Math.max(start, 0); i < rows.size() && (limit <= 0 || i < start + limit); i++) {
            DynamicObject d = new DynamicObject(type);
            for (int j = 0; j < ds.columns().size(); j++) d.set(ds.columns().get(j), rows.get(i)[j]);
            out.add(d);
        }
        ds.close();
        return out;
    }

    public static DynamicObject load(MainEntityType t, Object pk) { return load(t, pk, new HashMap<>(), 0); }

    private static DynamicObject load(MainEntityType t, Object pk, Map<String, DynamicObject> cache, int depth) {
        List<Map<String, Object>> r = Db.rows("select * from " + t.table + " where " + t.keyColumn + " = ?", pk);
        return r.isEmpty() ? null : fill(t, r.get(0), cache, depth);
    }

    private static DynamicObject fill(MainEntityType t, Map<String, Object> row, Map<String, DynamicObject> cache, int depth) {
        DynamicObject d = new DynamicObject(t);
        Object id = row.get(t.keyColumn);
        for (DynamicProperty p : t.getProperties()) {
            Object v = row.get(p.column);
            switch (p.kind) {
                case "localetext" -> v = locale(t.table + "_l", p.column, id, v, true);
                case "ref" -> {
                    MainEntityType rt = EntityMetadataCache.getDataEntityType(p.refEntity);
                    String key = rt.table + "#" + v;
                    if (empty(v)) v = null;
                    else if (cache.containsKey(key)) v = cache.get(key);
                    else if (depth < 3) cache.put(key, (DynamicObject) (v = load(rt, v, cache, depth + 1)));
                    else {
                        DynamicObject stub = new DynamicObject(rt);
                        stub.set("id", v);
                        v = stub;
                    }
                }
                case "entry", "mulref" -> {
                    MainEntityType it = (MainEntityType) p.itemType;
                    DynamicObjectCollection c = new DynamicObjectCollection(it, d);
                    if (depth < 2) for (Map<String, Object> er : Db.rows("select * from " + it.table + " where " + it.parentColumn
                            + " = ? order by " + it.keyColumn, id)) c.add(fill(it, er, cache, depth + 1));
                    v = c;
                }
                default -> { }
            }
            d.set(p.getName(), v);
        }
        return d;
    }

    private static boolean empty(Object v) { return v == null || v.toString().isBlank() || v.equals(0L) || v.equals(0); }

    public static void save(DynamicObject d) { save(d, null); }

    private static void save(DynamicObject d, Object parentId) {
        MainEntityType t = (MainEntityType) d.getDataEntityType();
        Object id = d.getPkValue();
        boolean isNew = empty(id) || Db.rows("select 1 from " + t.table + " where " + t.keyColumn + " = ?", id).isEmpty();
        if (empty(id)) d.set("id", id = t.stringKey ? String.valueOf(Db.newId()) : (Object) Db.newId());
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        List<DynamicProperty> locs = new ArrayList<>(), items = new ArrayList<>();
        for (DynamicProperty p : t.getProperties()) {
            if (p.itemType != null) items.add(p);
            if (p.itemType != null || p.getName().equals("id")) continue;
            Object v = d.get(p.getName());
            if (p.kind.equals("localetext")) locs.add(p);
            cols.add(p.column);
            vals.add(switch (p.kind) {
                case "text" -> v == null ? "" : v.toString();
                case "long" -> Conv.toLong(v);
                case "int" -> (int) Conv.toLong(v);
                case "bool" -> Conv.toBool(v);
                case "date" -> Conv.toDate(v);
                case "decimal" -> Conv.toDec(v);
                default -> Conv.param(v);
            });
        }
        if (t.parentColumn != null) {
            cols.add(t.parentColumn);
            vals.add(parentId);
        }
        if (isNew) {
            cols.add(0, t.keyColumn);
            vals.add(0, id);
            Db.exec("insert into " + t.table + " (" + String.join(", ", cols) + ") values (" + "?,".repeat(cols.size() - 1) + "?)", vals.toArray());
        } else {
            vals.add(id);
            Db.exec("update " + t.table + " set " + String.join(" = ?, ", cols) + " = ? where " + t.keyColumn + " = ?", vals.toArray());
        }
        if (!locs.isEmpty()) {
            Db.exec("delete from " + t.table + "_l where fid = ?", id);
            Set<String> langs = new LinkedHashSet<>();
            for (DynamicProperty p : locs) if (d.get(p.getName()) instanceof LocaleString s) langs.addAll(s.keySet());
            for (String lang : langs) {
                List<Object> lv = new ArrayList<>(List.of(id, lang));
                for (DynamicProperty p : locs) lv.add(d.get(p.getName()) instanceof LocaleString s ? s.get(lang) : null);
                Db.exec("insert into " + t.table + "_l (fid, flocaleid, " + String.join(", ", locs.stream().map(p -> p.column).toList())
                        + ") values (" + "?,".repeat(lv.size() - 1) + "?)", lv.toArray());
            }
        }
        for (DynamicProperty p : items) {
            MainEntityType it = (MainEntityType) p.itemType;
            deleteRows(it, it.parentColumn, id);
            for (DynamicObject row : d.getDynamicObjectCollection(p.getName())) save(row, id);
        }
    }

    /** Deletes records with their localized rows and entries. */
    public static int delete(MainEntityType t, Object[] pks) {
        int n = 0;
        for (Object pk : pks) n += deleteRows(t, t.keyColumn, pk);
        return n;
    }

    private static int deleteRows(MainEntityType t, String col, Object v) {
        for (Map<String, Object> r : Db.rows("select " + t.keyColumn + " from " + t.table + " where " + col + " = ?", v)) {
            Object id = r.get(t.keyColumn);
            boolean localized = false;
            for (DynamicProperty p : t.getProperties()) {
                if (p.itemType != null) deleteRows((MainEntityType) p.itemType, ((MainEntityType) p.itemType).parentColumn, id);
                localized |= p.kind.equals("localetext");
            }
            if (localized) Db.exec("delete from " + t.table + "_l where fid = ?", id);
        }
        return Db.exec("delete from " + t.table + " where " + col + " = ?", v);
    }
}
