// Stand-in for the platform, written from the project's calls.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizAppServiceHelp {
    public static String getAppNumByAppId(String appId) { return find("id", appId, "number"); }

    public static String getAppIdByAppNumber(String appNumber) { return find("number", appNumber, "id"); }

    private static String find(String by, String value, String want) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id,number", new QFilter[] { new QFilter(by, "=", value) });
        return app == null ? null : app.getString(want);
    }
}
