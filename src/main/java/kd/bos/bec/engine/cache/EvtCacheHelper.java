/*
 * Removes event-centre entries from the shared cache returned by PluginUtil.getDisCache(). Each
 * key is a fixed prefix followed by a group or an event number, or else one of two fixed keys.
 * Every removal fetches the cache again, so no state is held between calls and the methods can be
 * called in any order.
 */
package kd.bos.bec.engine.cache;

import java.util.List;
import kd.bos.bec.util.PluginUtil;

/** Clears the event centre's entries in the distributed cache of PluginUtil.getDisCache(). */
public class EvtCacheHelper {
    public static final String EVENT_PREFIX = "bec_event_";
    public static final String SUBSCRIPTIONMAP_PREFIX = "bec_subscriptionmap_";
    public static final String EVENTMAP_PREFIX = "bec_eventmap_";
    public static final String EVTQUEUE_KEY = "bec_evtqueue";
    public static final String RULEOVERTIMES_KEY = "bec_ruleovertimes";

    /** Removes the cached events of one group (event number up to the first dot, or defaultGroup). */
    public static void removeCacheEvent(String group) {
        PluginUtil.getDisCache().remove(EVENT_PREFIX + group);
    }

    /**
     * Removes one subscription-map key per event number. A null list removes nothing, and a
     * duplicate number just removes the same key twice.
     */
    public static void removeCacheSubscriptionMap(List<String> eventNumbers) {
        removeAll(SUBSCRIPTIONMAP_PREFIX, eventNumbers);
    }

    public static void removeCacheEventMap(List<String> eventNumbers) {
        removeAll(EVENTMAP_PREFIX, eventNumbers);
    }

    public static void removeEvtQueue() {
        PluginUtil.getDisCache().remove(EVTQUEUE_KEY);
    }

    public static void removeRuleOvertimes() {
        PluginUtil.getDisCache().remove(RULEOVERTIMES_KEY);
    }

    /**
     * Serves both list methods by building each key as prefix plus number, so 'bec_eventmap_' with
     * 'ev7' removes 'bec_eventmap_ev7'. A null element becomes the suffix 'null' through string
     * concatenation.
     */
    private static void removeAll(String prefix, List<String> eventNumbers) {
        if (eventNumbers != null) {
            for (String number : eventNumbers) {
                PluginUtil.getDisCache().remove(prefix + number);
            }
        }
    }
}
