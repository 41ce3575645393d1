// Stand-in for the platform, written from the project's calls.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    private static final RequestContext CTX = new RequestContext();

    public static RequestContext get() { return CTX; }

    public long getCurrUserId() { return Long.parseLong(getUserId()); }

    /**
     * The user comes from a system property, default 1, not a session.
     */
    public String getUserId() { return System.getProperty("bec.user.id", "1"); }

    public Lang getLang() { return Lang.valueOf(System.getProperty("bec.lang", "zh_CN")); }
}
