/*
 * Checks that enabling, disabling and deleting a service clears the subscription-map cache of
 * every event that has a subscription on that service. The setup links service 5 to event number
 * a.save, and service 6 to b.save and c. The test also checks that disable still persists when
 * that lookup fails.
 */
package kd.bos.bec.subscription.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bec.util.PluginUtil;
import kd.bos.host.Host;
import kd.bos.host.db.Db;
import kd.bos.mvc.list.ListView;

/** J10: the service list (EventServiceListPlugin) clears the subscription maps of the events using the services. */
class ServiceListJobsTest {
    @BeforeEach
    void setUp() throws Exception {
        Host.reset();
        Host.sql("insert into t_evt_service (fid, fnumber, fname, fenable) values (5, 'sendMsg', 'Send', true), (6, 'mine', 'Mine', true);"
                + "insert into t_evt_subscription (fid, fnumber, fservice, feventnumber) values (10, 's1', 5, 'a.save'), (11, 's2', 6, 'b.save'), (12, 's3', 6, 'c')");
    }

    /**
     * Reads the subscription-map entry for one event number; null means it was cleared.
     */
    private static String cached(String eventNumber) { return PluginUtil.getDisCache().get("bec_subscriptionmap_" + eventNumber); }

    @Test
    void j10EnableDisableDeleteClearTheServicesSubscriptionMaps() throws Exception {
        ListView list = Host.list("evt_service");
        assertEquals("服务目录", list.getFormShowParameter().getCaption());
        // The order matters: delete comes last because it removes service 6. The cache is refilled
        // before each operation so that each one is judged by itself.
        for (String op : new String[] { "bardisable", "barenable", "bardelete" }) {
            for (String n : new String[] { "a.save", "b.save", "c" }) PluginUtil.getDisCache().put("bec_subscriptionmap_" + n, "x");
            Host.selectPk(list, 6L);
            Host.item(list, op);
            assertNull(cached("b.save"), op);
            assertNull(cached("c"), op);
            assertEquals("x", cached("a.save"), op);
        }
        // After the delete, only service 5 remains.
        assertEquals(List.of(5L), Db.rows("select fid from t_evt_service").stream().map(r -> r.get("fid")).toList());
        // Dropping the subscription table makes the event lookup fail. The enable flag is still
        // written as false, and the failure only shows up as an error note.
        Host.sql("drop table t_evt_subscription");
        Host.selectPk(list, 5L);
        Host.item(list, "bardisable");
        assertEquals(false, Db.rows("select fenable from t_evt_service").get(0).get("fenable"));
        assertTrue(list.notes.contains("error: 返回数据失败，请联系管理员。"), list.notes.toString());
    }
}
