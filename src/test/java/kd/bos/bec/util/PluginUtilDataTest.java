package kd.bos.bec.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
