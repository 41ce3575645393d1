// Stand-in for the platform, written from the project's calls.
package kd.bos.workflow.engine;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class WfUtils {
    public static boolean isEmpty(Object o) {
        return o == null || (o instanceof Number n ? n.longValue() == 0 : o.toString().trim().isEmpty());
    }

    public static boolean isNotEmpty(Object o) { return !isEmpty(o); }

    public static boolean isNotEmptyString(Object o) { return o != null && !o.toString().trim().isEmpty(); }

    public static boolean isEmptyForCollection(Collection<?> c) { return c == null || c.isEmpty(); }

    public static boolean isNotEmptyForCollection(Collection<?> c) { return !isEmptyForCollection(c); }

    public static boolean isNotEmptyForMap(Map<?, ?> m) { return m != null && !m.isEmpty(); }

    public static String listToString(List<String> list, String separator) { return list == null ? "" : String.join(separator, list); }

    public static String getExceptionStacktrace(Throwable t) {
        StringWriter w = new StringWriter();
        t.printStackTrace(new PrintWriter(w));
        return w.toString();
    }

    public static Date now() { return new Timestamp(System.currentTimeMillis()); }

    public static String getPcMainConsole() { return System.getProperty("bec.mainconsole", "bec_mainconsole"); }

    public static String getAppIdForEntity(String entityNumber) {
        DynamicObject entity = QueryServiceHelper.queryOne("bos_entityobject", "bizappid", new QFilter[] { new QFilter("number", "=", entityNumber) });
        return entity == null ? null : entity.getString("bizappid");
    }

    public static void addLog(String entity, String opName, String opDesc) { writeLog(entity, null, opName, opDesc); }

    public static void addOpLog(String entity, String opKey, String opName, MultiLangEnumBridge desc, Object... args) {
        writeLog(entity, opKey, opName, String.format(desc.loadKDString(), args));
    }

    private static void writeLog(String entity, String opKey, String opName, String opDesc) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("wf_oplog");
        log.set("entity", entity);
        log.set("opkey", opKey);
        log.set("opname", opName);
        log.set("opdesc", opDesc);
        log.set("userid", RequestContext.get().getCurrUserId());
        log.set("createdate", now());
        SaveServiceHelper.save(new DynamicObject[] { log });
    }
}
