// Stand-in for the platform, written from the project's calls.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.StringJoiner;

/** A condition "property cp value" with nested conditions joined by AND / OR. */
public class QFilter implements Serializable {
    private String property, cp;
    private Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter f) {
        nests.add(new QFilterNest("AND", f));
        return this;
    }

    public String getProperty() { return property; }

    public String getCP() { return cp; }

    public Object getValue() { return value; }

    public void __setProperty(String property) { this.property = property; }

    public void __setCP(String cp) { this.cp = cp; }

    public void __setValue(Object value) { this.value = value; }

    /** The nests of this filter; with true also the nests of the nested filters. */
    public List<QFilterNest> getNests(boolean withChildren) {
        if (!withChildren) return nests;
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest n : nests) {
            all.add(n);
            all.addAll(n.filter.getNests(true));
        }
        return all;
    }

    public void clearNests() { nests.clear(); }

    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        for (QFilterNest n : nests) c.nests.add(new QFilterNest(n.op, n.filter.copy()));
        return c;
    }

    public QFilter[] toArray() { return new QFilter[] { this }; }

    /** e.g. createdate >= '2024-01-01 00:00:00' AND createdate <= '2024-01-08 00:00:00' */
    public String toString() {
        StringBuilder s = new StringBuilder(property + " " + cp);
        if (value != null || !cp.trim().toLowerCase().startsWith("is")) s.append(' ').append(text(value));
        for (QFilterNest n : nests) {
            String f = n.filter.toString();
            s.append(' ').append(n.op).append(' ').append(n.filter.nests.isEmpty() ? f : "(" + f + ")");
        }
        return s.toString();
    }

    private static String text(Object v) {
        if (v == null || v instanceof Number || v instanceof Boolean) return String.valueOf(v);
        if (v instanceof Date d) return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d) + "'";
        if (v instanceof Collection<?> || v.getClass().isArray()) {
            StringJoiner j = new StringJoiner(",", "(", ")");
            for (Object o : values(v)) j.add(text(o));
            return j.toString();
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }

    /** The values of an in / not in filter. */
    public static List<Object> values(Object v) {
        List<Object> l = new ArrayList<>();
        if (v instanceof Collection<?> c) l.addAll(c);
        else if (v != null && v.getClass().isArray()) for (int i = 0; i < Array.getLength(v); i++) l.add(Array.get(v, i));
        else l.add(v);
        return l;
    }

    public static class QFilterNest implements Serializable {
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() { return op; }

        public QFilter getFilter() { return filter; }
    }
}
