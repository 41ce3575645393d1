// Stand-in for the platform, written from the project's calls.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private static final Map<String, DistributeSessionlessCache> REGIONS = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() { return COMMON; }

    /**
     * Ignores the policy; each region is an in-process map, not distributed.
     */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return REGIONS.computeIfAbsent(region, r -> new DistributeSessionlessCache());
    }
}
