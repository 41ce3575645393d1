// Stand-in for the platform, written from the project's calls.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    private final Map<String, String> map = new ConcurrentHashMap<>();

    public String get(String key) { return map.get(key); }

    public void put(String key, String value) { map.put(key, value); }

    public void remove(String key) { map.remove(key); }
}
