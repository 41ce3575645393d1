// Stand-in for the platform, written from the project's calls.
package kd.bos.mvc.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

/**
 * Entries are kept only in this object's in-memory map.
 */
public class PageCache implements IPageCache {
    final Map<String, String> map = new LinkedHashMap<>();

    public String get(String key) { return map.get(key); }
    public void put(String key, String value) { map.put(key, value); }
    public void remove(String key) { map.remove(key); }
    public String toString() { return map.toString(); }
}
