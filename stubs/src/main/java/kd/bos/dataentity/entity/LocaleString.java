// Stand-in for the platform, written from the project's calls.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;
import kd.bos.lang.Lang;

/** toString() and getLocaleValue() give the current language's text (else zh_CN, else any). */
public class LocaleString extends HashMap<String, String> implements ILocaleString {
    public LocaleString() { }

    public LocaleString(String value) { setLocaleValue(value); }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString s = new LocaleString();
        if (map != null) s.putAll(map);
        return s;
    }

    public String getLocaleValue() {
        String v = get(Lang.get().toString());
        if (v == null) v = get("zh_CN");
        if (v == null) v = values().stream().filter(x -> x != null).findFirst().orElse(null);
        return v;
    }

    public void setLocaleValue(String value) { put(Lang.get().toString(), value); }

    public String getLocaleValue_zh_CN() { return get("zh_CN"); }

    public void setItem(String lang, String value) { put(lang, value); }

    public String toString() { return getLocaleValue(); }
}
