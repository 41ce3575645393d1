// Stand-in for the platform, written from the project's calls.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

/** Texts are the given defaults (Simplified Chinese). */
public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }

    public static LocaleString getLocaleString(String text, String resourceId, String project) {
        LocaleString s = new LocaleString();
        s.setItem("zh_CN", text);
        return s;
    }
}
