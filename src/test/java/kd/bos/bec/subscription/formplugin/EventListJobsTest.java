/*
 * Drives the event list and the delete button on the event, subscription and service lists. Each
 * test starts from a reset host with three events and three subscriptions, whose preset and
 * modified flags differ on purpose. Opening a list runs its plugin, which repairs blank number
 * views and sets the caption. Selecting rows recomputes whether bardelete is enabled. The list
 * items then act on the database, the distributed cache and the operation log.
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

/** J1 to J5: the event list (BecEventListPlugin) and the delete button's state on the three lists. */
class EventListJobsTest {
    @BeforeEach
    void setUp() throws Exception {
        Host.reset();
        // The three events cover each flag case. Event 1 is not preset but modified, event 2 is
        // preset and modified, and event 3 is preset but not modified. Event 1's number view is
        // empty and event 2's is a single space; both count as blank.
        Host.sql("insert into t_evt_event (fid, fnumber, fnumberview, fname, fispreinsdata, fismodified) values"
                + " (1, 'bd_material.save', '', 'Saved', false, true), (2, 'bd_customer.audit', ' ', 'Audited', true, true), (3, 'plain', 'plain', 'Plain', true, false);"
                + "insert into t_evt_subscription (fid, fnumber, fevent, feventnumber, fispreinsdata, fismodified) values"
                + " (10, 's1', 1, 'bd_material.save', false, true), (11, 's2', 2, 'bd_customer.audit', false, false), (12, 's3', 1, 'bd_material.save', true, true)");
    }

    /**
     * Reads fnumberview straight from the table in fid order, so the repair is checked in the
     * stored data and not only on screen.
     */
    private static List<Object> numberViews() {
        return Db.rows("select fnumberview from t_evt_event order by fid").stream().map(r -> r.get("fnumberview")).toList();
    }

    @Test
    void j1OpenSetsCaptionAndRepairsBlankNumberViews() throws Exception {
        ListView list = Host.list("evt_event");
        assertEquals("事件定义", list.getFormShowParameter().getCaption());
        // Opening the event list has written fnumber into both blank number views; event 3 already
        // held its own value.
        assertEquals(List.of("bd_material.save", "bd_customer.audit", "plain"), numberViews());
        assertEquals("bd_customer.audit", list.formatted.get(1).get("numberview"));
        // Blanks event 3 again after the repair, to show that opening the subscription list runs
        // the same repair.
        Host.sql("update t_evt_event set fnumberview = ' ' where fid = 3");
        assertEquals("事件订阅", Host.list("evt_subscription").getFormShowParameter().getCaption());
        assertEquals("plain", numberViews().get(2), "the subscription list repairs too");
    }

    /**
     * These cases fit enabling bardelete only when every selected event is modified and not
     * preset: row 0 enables it, while rows 0 and 1 or row 2 alone disable it. An empty selection
     * re-enables the button.
     */
    @Test
    void j2RowClickEnablesDeleteOnlyForDeletableRows() throws Exception {
        ListView events = Host.list("evt_event");
        Host.select(events, 0);
        assertEquals(true, events.enabled.get("bardelete"));
        Host.select(events, 0, 1);
        assertEquals(false, events.enabled.get("bardelete"), "preset");
        Host.select(events);
        assertEquals(true, events.enabled.get("bardelete"), "nothing selected");
        Host.select(events, 2);
        assertEquals(false, events.enabled.get("bardelete"), "not modified");
        ListView subs = Host.list("evt_subscription");
        // Subscription 10 is modified and enables delete; subscription 11 is neither preset nor
        // modified and disables it.
        Host.selectPk(subs, 10L);
        assertEquals(true, subs.enabled.get("bardelete"));
        Host.selectPk(subs, 11L);
        assertEquals(false, subs.enabled.get("bardelete"));
        Host.sql("insert into t_evt_service (fid, fnumber, finnerservice) values (5, 'sendMsg', true), (6, 'mine', false)");
        ListView services = Host.list("evt_service");
        Host.selectPk(services, 6L);
        assertEquals(true, services.enabled.get("bardelete"));
        // Service 5 has finnerservice set, so adding it to the selection disables delete, even
        // with service 6 selected.
        Host.selectPk(services, 6L, 5L);
        assertEquals(false, services.enabled.get("bardelete"), "an inner service");
        Host.select(services);
        assertEquals(true, services.enabled.get("bardelete"));
    }

    @Test
    void j3DeleteRefusesPresetModifiedEvents() {
        ListView list = Host.list("evt_event");
        Host.select(list, 0, 1);
        // The operation returns null for rows 0 and 1 because row 1 is preset and modified; all
        // three rows stay.
        assertNull(Host.op(list, "delete"));
        assertTrue(list.notes.contains("tip: 预置事件不能删除。"), list.notes.toString());
        assertEquals(3, Db.rows("select fid from t_evt_event").size());
        // Rows 0 and 2 pass the delete operation even though event 3 is preset, because it is not
        // modified. Only event 2 remains, and the list reloads to one row.
        Host.select(list, 0, 2);
        Host.op(list, "delete");
        assertEquals(List.of(2L), Db.rows("select fid from t_evt_event").stream().map(r -> r.get("fid")).toList());
        assertEquals(1, list.rows.size());
    }

    @Test
    void j4EnableAndDisableLogAndClearCaches() {
        String[] keys = { "bec_event_bd_material", "bec_event_defaultGroup", "bec_subscriptionmap_plain", "bec_eventmap_bd_material.save",
                "bec_subscriptionmap_bd_customer.audit", "bec_event_bd_customer" };
        // Seeds six cache keys. The first four belong to the events enabled below
        // (bd_material.save and plain); the last two belong to bd_customer.audit, which is only
        // disabled later.
        for (String k : keys) PluginUtil.getDisCache().put(k, "x");
        ListView list = Host.list("evt_event");
        Host.select(list, 0, 2);
        Host.item(list, "barenable");
        // fenable becomes true for events 1 and 3; event 2 was not selected and reads false.
        assertEquals(List.of(true, false, true), Db.rows("select fenable from t_evt_event order by fid").stream().map(r -> r.get("fenable")).toList());
        for (int i = 0; i < 4; i++) assertNull(PluginUtil.getDisCache().get(keys[i]), keys[i]);
        assertEquals("x", PluginUtil.getDisCache().get(keys[4]), "events not enabled keep their caches");
        assertEquals("x", PluginUtil.getDisCache().get(keys[5]));
        Host.select(list, 1);
        Host.item(list, "bardisable");
        assertNull(PluginUtil.getDisCache().get(keys[4]));
        assertNull(PluginUtil.getDisCache().get(keys[5]));
        // Each oplog description lists the affected numbers, each followed by a comma. Sorting by
        // fcreatedate and then fid keeps the enable entry before the disable entry.
        assertEquals(List.of("enable 启用 编号“bd_material.save,plain,”启用成功。", "disable 禁用 编号“bd_customer.audit,”禁用成功。"),
                Db.rows("select fopkey, fopname, fopdesc from t_wf_oplog order by fcreatedate, fid").stream()
                        .map(r -> r.get("fopkey") + " " + r.get("fopname") + " " + r.get("fopdesc")).toList());
    }

    @Test
    void j5SubscriptionsOfOneSelectedEvent() {
        ListView list = Host.list("evt_event");
        // Called first with nothing selected and then with two rows; both calls add the same tip
        // and stay on the event list.
        Host.item(list, "barsubscription");
        Host.select(list, 0, 1);
        Host.item(list, "barsubscription");
        assertEquals(List.of("tip: 请选择一条数据。", "tip: 请选择一条数据。"), list.notes);
        assertEquals(list, Host.current());
        Host.select(list, 0);
        Host.item(list, "barsubscription");
        ListView subs = (ListView) Host.current();
        assertEquals("evt_subscription", subs.getBillFormId());
        // The subscription list opens with the caller's page id plus "1". It shows only
        // subscriptions whose fevent is 1, so s1 and s3 appear and s2 does not.
        assertEquals(list.getPageId() + "1", subs.getPageId());
        assertEquals(List.of("s1", "s3"), subs.rows.stream().map(r -> r.getString("number")).sorted().toList());
    }
}
