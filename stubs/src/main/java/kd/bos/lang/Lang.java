// Stand-in for the platform, written from the project's calls.
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN, en_US, zh_TW;

    public static Lang get() { return RequestContext.get().getLang(); }
}
