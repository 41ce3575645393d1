/*
 * Exercises the queue dialog opened with type addevent, addqueue or deletequeue, against seeded
 * apps, events, queues and queue entries. setUp stores a value under the event-queue cache key, so
 * each test can check that a successful save removes it. Each mode checks its input with tips,
 * writes t_evt_queue_config and t_evt_queue_configentry, returns its mode code ("1", "2" or "3")
 * to the caller and then closes.
 */
package kd.bos.bec.devops.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.util.PluginUtil;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.Host;
import kd.bos.host.db.Db;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/** J31: the queue dialog (EventQueueConfigAddPlugin) in its three modes. */
class QueueConfigJobsTest {
    /**
     * Primary keys of the two fixed public queues seeded below. 900 is the app queue for fi.
     */
    private static final long FAST = 1901635369443534848L, NORMAL = 1901635425638819840L;

    @BeforeEach
    void setUp() throws Exception {
        Host.reset();
        // a1v has a1 (hr) as its master app, which decides the queue created for it later.
        Host.sql("insert into t_meta_bizapp (fid, fnumber, fmasterid) values ('a1', 'hr', null), ('a1v', 'hr_ext', 'a1'), ('a2', 'fi', null), ('awf', 'wf', null);"
                + "insert into t_evt_event (fid, fnumber, fsource) values (101, 'hr.a', 'a1'), (102, 'fi.a', 'a2'), (103, 'fi.b', 'a2'), (105, 'hr.b', 'a1');"
                + "insert into t_evt_queue_config (fid, fname, ftype, fappnum) values (" + NORMAL + ", 'pub', 'normal', null), (" + FAST + ", 'pubfast', 'urgent', null), (900, 'fi_q', 'urgent', 'fi');"
                + "insert into t_evt_queue_configentry (fid, fevent) values (" + FAST + ", 101), (" + FAST + ", 102), (" + FAST + ", 105), (900, 103)");
        PluginUtil.getDisCache().put(EvtCacheHelper.EVTQUEUE_KEY, "cached");
    }

    private static FormView open(String type) {
        return (FormView) Host.open("evt_queueconfigadd", Map.of("type", type));
    }

    /**
     * Renders each entry as queueId:eventId in sorted order, so the whole queue layout can be
     * compared in one assertion.
     */
    private static List<String> entries() {
        return Db.rows("select fid, fevent from t_evt_queue_configentry order by fid, fevent").stream().map(r -> r.get("fid") + ":" + r.get("fevent")).toList();
    }

    @Test
    void j31AddEventMovesTheEventIntoTheChosenQueue() {
        FormView v = open("addevent");
        // The queue combo offers every queue, fixed and per app; the values are sorted here only
        // for the comparison.
        assertEquals(List.of("" + FAST, "" + NORMAL, "900"), ((ComboEdit) v.getControl("queuetype")).getComboItems().stream().map(i -> i.getValue()).sorted().toList());
        // OK with no queue gives the first tip; OK with a queue but no event gives the second.
        Host.click(v, "btnok");
        Host.set(v, "queuetype", "900");
        Host.click(v, "btnok");
        // With queue 900 (fi) chosen, the picker offers only fi's events, 102 and 103.
        ListView picker = (ListView) Host.f7(v, "event");
        assertEquals(List.of(102L, 103L), picker.rows.stream().map(ListView::pkOf).toList());
        Host.select(picker, 0);
        Host.close(picker);
        // Switching to the fixed fast queue keeps the picked event. Because 102 already sits in
        // that queue, OK gives the duplicate tip.
        Host.set(v, "queuetype", "" + FAST);
        assertEquals(102L, v.getModel().getDataEntity().getDynamicObject("event").getPkValue(), "kept for a fixed queue");
        Host.click(v, "btnok");
        // 103 belongs to fi, which already has its own app queue, so moving it to the public fast
        // queue is refused.
        Host.set(v, "event", 103L);
        Host.click(v, "btnok");
        // Choosing an app queue clears the event field. Adding 103 again then hits the duplicate
        // check, because 103 is already in 900.
        Host.set(v, "queuetype", "900");
        assertNull(v.getModel().getValue("event"), "cleared for an app queue");
        Host.set(v, "event", 103L);
        Host.click(v, "btnok");
        assertEquals(List.of("tip: 请选择“队列”。", "tip: 请选择“事件”。", "tip: 请勿重复添加事件。",
                "tip: 该事件所属应用已经存在分应用队列，不支持移动到公共快队列，请重新选择。", "tip: 请勿重复添加事件。"),
                v.notes.stream().filter(n -> n.startsWith("tip")).toList());
        // 102 moves out of the fast queue into 900. The cache key is removed, "1" is returned and
        // the dialog closes.
        Host.set(v, "event", 102L);
        Host.click(v, "btnok");
        assertEquals(List.of("900:102", "900:103", FAST + ":101", FAST + ":105"), entries());
        assertNull(PluginUtil.getDisCache().get(EvtCacheHelper.EVTQUEUE_KEY));
        assertEquals("1", Host.returned.get(0));
        assertTrue(v.isClosed());
        // Six more entries bring queue 900 to eight events, its limit, so the next add is refused.
        for (int i = 0; i < 6; i++) Db.exec("insert into t_evt_queue_configentry (fid, fevent) values (900, ?)", 200 + i);
        FormView full = open("addevent");
        Host.set(full, "queuetype", "900");
        Host.set(full, "event", 101L);
        Host.click(full, "btnok");
        assertEquals("tip: 单个快队列最多支持添加8个事件。", full.notes.get(full.notes.size() - 1));

        // Opening the event picker before any queue is chosen tips and cancels instead of showing
        // a list.
        FormView early = open("addevent");
        assertNull(Host.f7(early, "event"), "no queue yet: no picker");
        assertEquals(List.of("tip: 请选择“队列”。", "f7: event filter null [] cancelled"), early.notes);
        Host.set(early, "queuetype", "900");
        Host.set(early, "event", 101L);
        // Deleting the queue while the dialog is open makes the save fail. The dialog shows the
        // error, stays open and returns nothing new.
        Db.exec("delete from t_evt_queue_config where fid = 900");
        Host.click(early, "btnok");
        assertTrue(early.notes.get(early.notes.size() - 1).startsWith("error: 保存失败，原因："), early.notes.toString());
        assertFalse(early.isClosed());
        assertEquals(1, Host.returned.size());
    }

    @Test
    void j31AddQueueUsesTheMasterAppAndTakesItsEventsFromTheFastQueue() {
        FormView v = open("addqueue");
        // Three refusals in turn: no app; awf (number wf), which may not get its own queue; and
        // fi, which already has queue 900.
        Host.click(v, "btnok");
        Host.set(v, "app", "awf");
        Host.click(v, "btnok");
        Host.set(v, "app", "a2");
        Host.click(v, "btnok");
        assertEquals(List.of("tip: 请添加业务应用。", "tip: 流程服务下的应用不支持创建分应用队列。", "tip: 请勿重复添加该队列。"), v.notes);
        // a1v resolves to its master app hr, so the new urgent queue is numbered and named after
        // hr.
        Host.set(v, "app", "a1v");
        Host.click(v, "btnok");
        assertEquals("2", Host.returned.get(0));
        Map<String, Object> q = Db.rows("select fid, fnumber, fname, ftype from t_evt_queue_config where fappnum = 'hr'").get(0);
        assertEquals("hr##kd.bos.bec.engine.job_queue_urgent", q.get("fnumber"));
        assertEquals("hr_快队列", q.get("fname"));
        assertEquals("urgent", q.get("ftype"));
        // hr's events 101 and 105 leave the fast queue for the new hr queue, while fi's 102 stays
        // where it was.
        assertEquals(List.of("900:103", q.get("fid") + ":101", q.get("fid") + ":105", FAST + ":102"), entries());
        assertNull(PluginUtil.getDisCache().get(EvtCacheHelper.EVTQUEUE_KEY));
        // Eight more app queues make ten together with 900 and hr, the maximum. fi therefore gets
        // the limit tip before any duplicate check.
        for (int i = 0; i < 8; i++) Db.exec("insert into t_evt_queue_config (fid, fappnum) values (?, ?)", 910 + i, "x" + i);
        FormView more = open("addqueue");
        Host.set(more, "app", "a2");
        Host.click(more, "btnok");
        assertEquals(List.of("tip: 最多允许添加10个应用队列。"), more.notes);
    }

    @Test
    void j31DeleteQueueRemovesTheChosenAppsQueues() {
        // 901 and 902 are app queues. The fast queue is tagged fi as well, to show that fixed
        // queues survive the deletion.
        Db.exec("insert into t_evt_queue_config (fid, fappnum) values (901, 'hr'), (902, 'fi')");
        Db.exec("update t_evt_queue_config set fappnum = 'fi' where fid = ?", FAST);
        FormView v = open("deletequeue");
        // Each app that has a queue appears once in the combo.
        assertEquals(List.of("fi", "hr"), ((ComboEdit) v.getControl("apps")).getComboItems().stream().map(i -> i.getValue()).sorted().toList());
        Host.click(v, "btnok");
        assertEquals(List.of("tip: 请选择“业务应用”。"), v.notes);
        // A multi-select value that holds fi alone.
        Host.set(v, "apps", ",fi");
        Host.click(v, "btnok");
        assertEquals("3", Host.returned.get(0));
        // All of fi's app queues (900 and 902) are deleted, while the fixed fast queue keeps its
        // row even though it is tagged fi.
        assertEquals(List.of(901L, FAST, NORMAL), Db.rows("select fid from t_evt_queue_config order by fid").stream().map(r -> r.get("fid")).toList(), "fixed queues kept");
        // Entries of the deleted queue 900 go with it; the fast queue's entries stay.
        assertEquals(List.of(FAST + ":101", FAST + ":102", FAST + ":105"), entries());
        assertNull(PluginUtil.getDisCache().get(EvtCacheHelper.EVTQUEUE_KEY));
    }
}
