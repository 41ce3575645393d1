// Stand-in for the platform, written from the project's calls.
package kd.bos.host.db;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

/** Value conversions shared by DynamicObject, Row and the SQL parameters. */
public final class Conv {
    public static Object param(Object v) {
        if (v instanceof DynamicObject d) return param(d.getPkValue());
        if (v instanceof LocaleString s) return s.getLocaleValue();
        if (v instanceof Character c) return c.toString();
        if (v instanceof Date d && !(v instanceof Timestamp) && !(v instanceof java.sql.Date)) return new Timestamp(d.getTime());
        return v;
    }

    public static String str(Object v) {
        if (v instanceof DynamicObject d) return str(d.getPkValue());
        return v == null ? null : v.toString();
    }

    public static long toLong(Object v) {
        if (v instanceof DynamicObject d) return toLong(d.getPkValue());
        if (v instanceof Number n) return n.longValue();
        if (v instanceof Boolean b) return b ? 1 : 0;
        String s = v == null ? "" : v.toString().trim();
        return s.isEmpty() ? 0 : new BigDecimal(s).longValue();
    }

    public static boolean toBool(Object v) {
        if (v instanceof Boolean b) return b;
        if (v instanceof Number n) return n.doubleValue() != 0;
        String s = v == null ? "" : v.toString().trim();
        return s.equals("1") || s.equalsIgnoreCase("true");
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) return (Date) v;
        if (v instanceof Number n) return new Date(n.longValue());
        String s = v.toString().trim();
        return s.isEmpty() ? null : Timestamp.valueOf(s.length() == 10 ? s + " 00:00:00" : s);
    }

    public static BigDecimal toDec(Object v) {
        if (v == null || v instanceof BigDecimal) return (BigDecimal) v;
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }
}
