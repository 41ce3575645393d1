package kd.bos.bec.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.host.db.Db;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** PluginUtil's data calls, run on rows put in with SQL. */
class PluginUtilDataTest {
    @BeforeEach
    void setUp() {
        Db.reset();
        Db.exec("insert into t_evt_event (fid, fnumber, fnumberview, fispreinsdata, fismodified, fpassoperparam) values"
                + " (1, 'bd_a.save', '', true, true, true), (2, 'bd_b.audit', ' ', true, false, false), (3, 'plain', 'keep', false, true, false)");
    }

    @Test
    void eventNumberViewRepairFillsBlankNumberViews() {
        PluginUtil.eventNumberViewRepair();
        List<Map<String, Object>> rows = Db.rows("select fid, fnumberview from t_evt_event order by fid");
        assertEquals("bd_a.save", rows.get(0).get("fnumberview"));
        assertEquals("bd_b.audit", rows.get(1).get("fnumberview"));
        assertEquals("keep", rows.get(2).get("fnumberview"));
    }

    @Test
    void deleteCacheRemovesSubscriptionMapsOfTheServicesEvents() {
        Db.exec("insert into t_evt_subscription (fid, fnumber, fevent, fservice, feventnumber) values"
                + " (11, 's1', 1, 100, 'bd_a.save'), (12, 's2', 2, 200, 'bd_b.audit'), (13, 's3', 3, 300, 'plain')");
        for (String n : new String[] { "bd_a.save", "bd_b.audit", "plain" })
            PluginUtil.getDisCache().put(EvtCacheHelper.SUBSCRIPTIONMAP_PREFIX + n, "cached");
        assertTrue(PluginUtil.deleteCache(List.of(100L, 200L)));
        assertNull(PluginUtil.getDisCache().get(EvtCacheHelper.SUBSCRIPTIONMAP_PREFIX + "bd_a.save"));
        assertNull(PluginUtil.getDisCache().get(EvtCacheHelper.SUBSCRIPTIONMAP_PREFIX + "bd_b.audit"));
        assertNotNull(PluginUtil.getDisCache().get(EvtCacheHelper.SUBSCRIPTIONMAP_PREFIX + "plain"));
        assertTrue(PluginUtil.deleteCache(List.of()));
    }

    @Test
    void judgeFlagsAnswerFromStoredRows() {
        assertTrue(PluginUtil.judgePreinsData("evt_event", 1L));
        assertFalse(PluginUtil.judgePreinsData("evt_event", 2L));
        assertFalse(PluginUtil.judgePreinsData("evt_event", 3L));
        assertTrue(PluginUtil.judgePassoperparam("bd_a.save"));
        assertFalse(PluginUtil.judgePassoperparam("bd_b.audit"));
        assertFalse(PluginUtil.judgePassoperparam("no.such"));
        Db.exec("update t_evt_event set fpassoperparam = true where fid = 2");
        assertTrue(PluginUtil.judgePassoperparam("bd_b.audit"));
    }
}
