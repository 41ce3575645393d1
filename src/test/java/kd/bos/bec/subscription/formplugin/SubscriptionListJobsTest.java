/*
 * Drives the subscription list's items: delete, enable, disable, duplicate, and the job and
 * dead-letter lists. The setup links event 1 and event 2 to one executePlugin service, and gives
 * users 101, 102 and 103 different enabled and forbidden states. Subscriptions 10 and 11 reference
 * these users in their executor, service-config receivers and failure notify. Rows 12 and 13
 * occupy the first two copy numbers of s2.
 */
package kd.bos.bec.subscription.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bec.util.PluginUtil;
import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.bos.host.db.Db;
import kd.bos.mvc.list.ListView;

/** J6 to J9: the subscription list (EventSubscriptionListPlugin). */
class SubscriptionListJobsTest {
    private ListView list;

    @BeforeEach
    void setUp() throws Exception {
        Host.reset();
        // User 101 has fenable false and user 102 has fisforbidden true, so both count as
        // disabled; user 103 starts usable. Subscription 10 names 101 in executor and failure
        // notify, and 102 and 103 as receivers inside its serviceconfig.
        Host.sql("insert into t_evt_event (fid, fnumber, fnumberview, fname) values (1, 'bd_material.save', 'bd_material.save', 'Saved'), (2, 'plain', 'plain', 'Plain');"
                + "insert into t_meta_formdesign (fid, fnumber) values ('f1', 'evt_executeplugin');"
                + "insert into t_evt_service (fid, fnumber, fname, fconfig) values (6, 'executePlugin', 'Plugin', 'f1');"
                + "insert into t_sec_user (fid, fnumber, fname, fenable, fisforbidden) values (101, 'u1', 'Ann', false, false), (102, 'u2', 'Bob', true, true), (103, 'u3', 'Cid', true, false);"
                + "insert into t_evt_subscription (fid, fnumber, fname, fevent, fservice, feventnumber, fstatus, fexecutorvalue, fserviceconfig, ferrornotify) values"
                + " (10, 's1', 'S1', 1, 6, 'bd_material.save', '0', '[{\"selectedType\":\"person\",\"value\":\"101\"}]',"
                + " '{\"receivervalue\":\"[{\\\"selectedType\\\":\\\"person\\\",\\\"value\\\":\\\"102,103\\\"}]\"}', '{\"receivervalue\":\"[{\\\"selectedType\\\":\\\"person\\\",\\\"value\\\":\\\"101\\\"}]\"}'),"
                + " (11, 's2', 'S2', 2, 6, 'plain', '0', '[{\"selectedType\":\"person\",\"value\":\"103\"}]', '{\"type\":\"class\",\"value\":\"a.B\"}', ''),"
                + " (12, 's2_copy', 'S2c', 2, 6, 'plain', '0', '', '', ''), (13, 's2_copy2', 'S2c2', 2, 6, 'plain', '0', '', '', '')");
        list = Host.list("evt_subscription");
    }

    /**
     * Puts a dummy value under each key so that clearing can be seen.
     */
    private static void cache(String... keys) {
        for (String k : keys) PluginUtil.getDisCache().put(k, "x");
    }

    private static void assertGone(String... keys) {
        for (String k : keys) assertNull(PluginUtil.getDisCache().get(k), k);
    }

    @Test
    void j6DeleteDropsRuleShieldsAndCaches() throws Exception {
        Host.sql("insert into t_evt_regulation (fid, fnumber) values (50, 'r');"
                + "insert into t_evt_ruleshieldsubs (fentryid, fid, fsubscriptionid) values (1, 50, 10), (2, 50, 11), (3, 50, 12)");
        cache("bec_event_bd_material", "bec_event_defaultGroup", "bec_subscriptionmap_plain", "bec_eventmap_bd_material.save");
        // All subscriptions are marked modified, and the list is refreshed so that its rows
        // reflect the update before selection.
        Host.sql("update t_evt_subscription set fismodified = true");
        list.refresh();
        Host.selectPk(list, 10L, 11L);
        Host.item(list, "bardelete");
        // Deleting 10 and 11 leaves 12 and 13. Their rule-shield rows go too, while subscription
        // 12's rule-shield row stays.
        assertEquals(List.of(12L, 13L), Db.rows("select fid from t_evt_subscription order by fid").stream().map(r -> r.get("fid")).toList());
        assertEquals(List.of(12L), Db.rows("select fsubscriptionid from t_evt_ruleshieldsubs").stream().map(r -> r.get("fsubscriptionid")).toList());
        assertGone("bec_event_bd_material", "bec_event_defaultGroup", "bec_subscriptionmap_plain", "bec_eventmap_bd_material.save");
        // After the delete, the PreDeleteSubscriptions page-cache entry is null.
        assertNull(list.getPageCache().get("PreDeleteSubscriptions"));
    }

    @Test
    void j7EnableReportsDisabledUsersAndClearsCaches() throws Exception {
        cache("bec_event_bd_material", "bec_subscriptionmap_bd_material.save", "bec_eventmap_bd_material.save");
        Host.selectPk(list, 10L);
        Host.item(list, "barenable");
        // fstatus is stored as a string, with "1" for enabled and "0" for disabled.
        assertEquals("1", Db.rows("select fstatus from t_evt_subscription where fid = 10").get(0).get("fstatus"));
        assertGone("bec_event_bd_material", "bec_subscriptionmap_bd_material.save", "bec_eventmap_bd_material.save");
        String d = "使用状态已禁用或用户状态已禁用；</br>";
        // One message collects every finding for subscription 10, in this order: failure notify
        // (user 101), executor (user 101), then the receiver (user 102). User 103 is not listed,
        // since it is still usable.
        assertEquals(List.of("message: 存在人员数据被禁用，请谨慎操作。 | “S1（s1）”存在失败时通知“Ann（u1）”" + d + "“S1（s1）”存在服务执行人“Ann（u1）”" + d
                + "“S1（s1）”存在消息接收人“Bob（u2）”" + d), list.notes);
        Host.sql("update t_sec_user set fenable = false where fid = 103");
        Host.selectPk(list, 11L);
        Host.item(list, "barenable");
        // With user 103 now disabled, subscription 11's single finding comes as a tip rather than
        // a message.
        assertEquals("tip: “S2（s2）”存在服务执行人“Cid（u3）”已禁用，启用后当前设置可能未生效，请谨慎操作。", list.notes.get(1));
        cache("bec_event_defaultGroup", "bec_subscriptionmap_plain");
        Host.item(list, "bardisable");
        assertEquals("0", Db.rows("select fstatus from t_evt_subscription where fid = 11").get(0).get("fstatus"));
        assertGone("bec_event_defaultGroup", "bec_subscriptionmap_plain");
        // The success note lists the ids of the disabled subscriptions.
        assertEquals("success: disable succeeded: [11]", list.notes.get(2));
    }

    @Test
    void j8CopyOpensTheFormWithTheNextFreeNumber() throws Exception {
        Host.item(list, "duplicate");
        // Without a grant row, duplicate refuses with a permission error.
        assertEquals("error: 您没有“事件订阅”的“新增”权限，请联系管理员。", list.notes.get(0));
        // The grant row for evt_subscription lets the later duplicate clicks past that error.
        Host.sql("insert into t_perm_grant (fid, fuserid, fentity, fpermitem) values (1, 1, 'evt_subscription', '47156aff000000ac')");
        Host.item(list, "duplicate");
        Host.selectPk(list, 10L, 11L);
        Host.item(list, "duplicate");
        // No selection and two selected rows each give a tip, and no copy opens.
        assertEquals(List.of("tip: 请选择要执行的数据。", "tip: 请选择一行数据，您当前选择了2行。"), list.notes.subList(1, 3));
        Host.selectPk(list, 11L);
        Host.item(list, "duplicate");
        IFormView copy = Host.current();
        assertEquals("copy", copy.getFormShowParameter().getCustomParam("type"));
        // s2_copy and s2_copy2 already exist, so the copy takes the next free suffix, 3.
        assertEquals("s2_copy3", copy.getModel().getValue("number"));
        // The copy's name is rebuilt as event name, a dot, and service name; event, serviceconfig
        // and executorvalue are copied from row 11.
        assertEquals("Plain.Plugin", copy.getModel().getValue("name").toString());
        assertEquals("plain", copy.getModel().getDataEntity().getString("event.number"));
        assertEquals("{\"type\":\"class\",\"value\":\"a.B\"}", copy.getModel().getValue("serviceconfig"));
        assertEquals("[{\"selectedType\":\"person\",\"value\":\"103\"}]", copy.getModel().getValue("executorvalue"));
        // Row 14 is added while the copy is open, so the reload on close shows 5 rows.
        Host.sql("insert into t_evt_subscription (fid, fnumber, fevent, feventnumber) values (14, 'new', 2, 'plain')");
        Host.close(copy);
        assertEquals(5, list.rows.size(), "closing the copy refreshes the list");
        assertTrue(list.getSelectedRows().isEmpty());
        Host.selectPk(list, 10L);
        Host.item(list, "duplicate");
        // s1 has no copy yet, so the suffix starts without a number.
        assertEquals("s1_copy", Host.current().getModel().getValue("number"));
    }

    @Test
    void j9JobAndDeadLetterListsOfOneSubscription() throws Exception {
        // Job and dead-letter rows link to subscriptions through fexecutionid.
        Host.sql("insert into t_evt_hijobrecord (fid, fexecutionid, fbusinesskey) values (401, 10, 'h1'), (402, 11, 'h2');"
                + "insert into t_evt_deadletterjob (fid, fexecutionid, fbusinesskey) values (301, 11, 'd1'), (302, 10, 'd2')");
        Host.selectPk(list, 10L, 11L);
        Host.item(list, "bar_queryevtjob");
        Host.item(list, "bar_queryevtdeadletterjob");
        // Both items need exactly one selected row; with two they stay on the list.
        assertEquals(List.of("tip: 请选择一行数据，您当前选择了2行。", "tip: 请选择一行数据，您当前选择了2行。"), list.notes);
        assertEquals(list, Host.current());
        Host.selectPk(list, 11L);
        Host.item(list, "bar_queryevtjob");
        ListView jobs = (ListView) Host.current();
        assertEquals("evt_job", jobs.getBillFormId());
        // The job list shows only rows whose fexecutionid is 11.
        assertEquals(List.of("h2"), jobs.rows.stream().map(r -> r.getString("businesskey")).toList());
        // Goes back to the subscription list, which keeps row 11 selected for the dead-letter
        // item.
        Host.back();
        Host.item(list, "bar_queryevtdeadletterjob");
        ListView dead = (ListView) Host.current();
        assertEquals("evt_deadletterjob", dead.getBillFormId());
        assertEquals(List.of("d1"), dead.rows.stream().map(r -> r.getString("businesskey")).toList());
    }
}
