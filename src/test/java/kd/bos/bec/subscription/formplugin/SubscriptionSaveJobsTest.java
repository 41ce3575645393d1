/*
 * Checks saving a subscription: the form plugin's checks and dialogs, then the save operation's
 * writes to the table and the cache. It reuses SubscriptionFormJobsTest's DATA and helpers. Each
 * service config page is filled through the embedded child and checked for required fields. On
 * save, its values are stored as JSON in fserviceconfig, the saved event's caches are cleared, and
 * disabled users are reported on the parent view.
 */
package kd.bos.bec.subscription.formplugin;

import static kd.bos.bec.subscription.formplugin.SubscriptionFormJobsTest.child;
import static kd.bos.bec.subscription.formplugin.SubscriptionFormJobsTest.notes;
import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.util.PluginUtil;
import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.bos.host.db.Db;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J14: saving a subscription through BusinessSubscriptionModelPlugin and the save operation's BusinessSubscriptionModelSavePlugin. */
class SubscriptionSaveJobsTest {
    @BeforeEach
    void data() throws Exception {
        Host.reset();
        Host.sql(SubscriptionFormJobsTest.DATA);
    }

    /**
     * Parses the stored fserviceconfig of one row, so stored configs are compared as JSON objects
     * and key order does not matter.
     */
    static JSONObject stored(Object id) {
        return JSON.parseObject((String) Db.rows("select fserviceconfig from t_evt_subscription where fid = ?", id).get(0).get("fserviceconfig"));
    }

    static void save(IFormView v) { Host.click(v, "btnsave"); }

    @Test
    void saveStoresTheRecordClearsItsCachesAndReportsTheDisabledUser() {
        // The first three keys belong to plain, the event of record 203; the fourth belongs to
        // bd_material.audit.
        String[] keys = {EvtCacheHelper.EVENT_PREFIX + "defaultGroup", EvtCacheHelper.SUBSCRIPTIONMAP_PREFIX + "plain", EvtCacheHelper.EVENTMAP_PREFIX + "plain",
                EvtCacheHelper.EVENTMAP_PREFIX + "bd_material.audit"};
        for (String k : keys) PluginUtil.getDisCache().put(k, "cached");
        IFormView v = Host.open("evt_subscription", 203L);
        Host.set(v, "notifytext", "n".repeat(120));
        Host.set(child(v), "notifytype", ",email,");
        save(v);
        // 120 characters are stored as the first 97 followed by the ellipsis string.
        assertEquals("n".repeat(97) + "……", Db.rows("select fnotifytext from t_evt_subscription where fid = 203").get(0).get("fnotifytext"));
        JSONObject cfg = stored(203);
        // The receiver and content already in the record's config survive the save, while
        // notifytype is taken from the embedded page.
        assertEquals("Ann", cfg.get("receiver"));
        assertEquals(",email,", cfg.get("notifytype"));
        assertEquals("{\"title\":\"T\"}", cfg.get("content"));
        for (int i = 0; i < 3; i++) assertNull(PluginUtil.getDisCache().get(keys[i]), keys[i]);
        assertEquals("cached", PluginUtil.getDisCache().get(keys[3]), "another event's cache stays");
        // User 7 has fenable false, so the save warns about it on the parent list and not on the
        // form.
        assertTrue(notes(v.getParentView()).contains("tip: 消息接收人“Ann（ann）”已禁用，保存后启用当前设置可能未生效，请谨慎操作。"), notes(v.getParentView()));
        assertFalse(notes(v).contains("success"), "the default success message is suppressed");
    }

    @Test
    void saveRefusesBadNumbersMessageEventsWithSendMsgAndAsksForDuplicates() {
        IFormView v = Host.open("evt_subscription");
        Host.set(v, "event", 3);
        Host.set(v, "service", 106);
        // Each number is refused in turn: one starting with a digit, one of 101 characters, and
        // one already used by record 203.
        String[][] refused = {{"1abc", "“编码”请使用字母、数字、下划线或点的组合方式，且必须以字母开头。"}, {"a".repeat(101), "订阅编码长度不能超过100个字符。"},
                {"plain.sendMsg", "您输入的编码已存在，请重新输入。"}};
        for (String[] r : refused) {
            Host.set(v, "number", r[0]);
            save(v);
            assertTrue(notes(v).contains(r[1]), r[0]);
        }
        Host.set(v, "number", "plain.other2");
        save(v);
        // Record 202 already pairs event 3 with service 106, so a new number still triggers a
        // confirm.
        assertTrue(notes(v).contains("confirm: 当前所选事件已存在相同服务的订阅，是否继续保存？"));
        Host.confirm(v, false);
        // Declining the confirm saves nothing, leaving the 4 seeded rows.
        assertEquals(4, Db.rows("select fid from t_evt_subscription").size());
        save(v);
        Host.confirm(v, true);
        // Accepting the confirm still fails while serviceconfig is empty, because service 106 has
        // a config page.
        assertTrue(notes(v).contains("tip: 请填写“serviceconfig”。"), "a service with a config page needs its config: " + notes(v));
        assertEquals(4, Db.rows("select fid from t_evt_subscription").size());
        Host.set(v, "serviceconfig", "{\"k\":1}");
        save(v);
        Host.confirm(v, true);
        // The third save passes, giving service 106 a second subscription.
        assertEquals(2, Db.rows("select fid from t_evt_subscription where fservice = 106").size());

        v = Host.open("evt_subscription");
        Host.set(v, "event", 2);
        Host.set(v, "service", 101);
        save(v);
        // Event 2 is a message event, so binding it to sendMsg is refused, and the count stays at
        // the 5 rows from above.
        assertTrue(notes(v).contains("不支持消息事件和发送消息服务的绑定，请重新设置。"));
        assertEquals(5, Db.rows("select fid from t_evt_subscription").size());
    }

    @Test
    void eachServiceConfigPageIsCheckedAndStoredAsJson() {
        IFormView v = Host.open("evt_subscription");
        Host.set(v, "event", 3);
        Host.set(v, "service", 103);
        save(v);
        // The executePlugin page needs a class before saving.
        assertTrue(notes(v).contains("请按要求填写插件类。"));
        Host.set(child(v), "class", "a.B");
        save(v);
        Object id = v.getModel().getDataEntity().getPkValue();
        assertEquals("a.B", stored(id).get("class"));
        // The stored config holds the class and a type of "class".
        assertEquals("class", stored(id).get("type"));

        Host.set(v, "service", 102);
        save(v);
        // The same record switches service, and each save overwrites fserviceconfig.
        assertTrue(notes(v).contains("请先选择执行操作的实体。"), "the operation page is reached through its subPageId");
        Host.set(child(v), "targetentity", "E2");
        Host.set(child(v), "operation", "audit");
        Host.set(child(v), "operationname", "Audit");
        save(v);
        // optype custom matches event 3's type, and the empty filter and operateparamsconf are
        // stored alongside the chosen entity and operation.
        assertEquals(JSON.parseObject("{\"optype\":\"custom\",\"operationname\":\"Audit\",\"filtergridap\":\"{\\\"filterRow\\\":[]}\",\"operation\":\"audit\",\"targetentity\":\"E2\",\"operateparamsconf\":\"\"}"), stored(id));

        Host.set(v, "service", 104);
        Host.set(child(v), "methodname", "run");
        Host.set(child(v), "servicename", "IDemo");
        save(v);
        // The microservice page refuses a save until a business app is chosen.
        assertTrue(notes(v).contains("请按要求选择“业务应用”。"));
        Db.exec("insert into t_meta_bizapp (fid, fnumber) values ('A1', 'bos')");
        Host.set(child(v), "appid", "A1");
        Host.set(child(v), "appnumber", "bos");
        Host.set(child(v), "name", "p1", 0);
        Host.set(child(v), "val", "1", 0);
        Host.set(child(v), "type", "string", 0);
        save(v);
        // appid is stored as the app number "bos", not the id A1. The params entry row 0 is stored
        // as an array element, with an empty "must".
        assertEquals(JSON.parseObject("{\"cloud\":\"\",\"appid\":\"bos\",\"servicename\":\"IDemo\",\"params\":[{\"val\":\"1\",\"name\":\"p1\",\"must\":\"\",\"type\":\"string\"}],\"methodname\":\"run\"}"), stored(id));

        Host.set(v, "service", 105);
        for (String[] f : new String[][] {{"requesttype", "POST"}, {"url", "http://h/api"}, {"authtype", "noAuth"}, {"statepath", "code"}, {"successcode", "0"}})
            Host.set(child(v), f[0], f[1]);
        Host.set(child(v), "headkey", "k", 0);
        Host.set(child(v), "headvalue", "v", 0);
        Host.set(v, "executorvalue", "[{\"selectedType\":\"person\",\"value\":\"9\"}]");
        Host.set(v, "errornotify", "{\"receivervalue\":\"[{\\\"selectedType\\\":\\\"person\\\",\\\"value\\\":\\\"7,8\\\"}]\"}");
        Host.set(v, "notifytext", "Ann,Bob");
        save(v);
        // The HTTP config stores its header entries as a "head" array with an empty test value.
        assertEquals(JSON.parseObject("{\"head\":[{\"headvalue\":\"v\",\"headtestvalue\":\"\",\"headkey\":\"k\"}],\"requesttype\":\"POST\",\"url\":\"http://h/api\",\"statepath\":\"code\",\"successcode\":\"0\",\"authtype\":\"noAuth\"}"), stored(id));
        // User 7 (fenable false) as failure notify and user 9 (fisforbidden true) as executor are
        // reported; user 8 is usable and is left out.
        assertTrue(notes(v.getParentView()).contains("message: 存在人员数据被禁用，请谨慎操作。 | 失败时通知“Ann（ann）”使用状态已禁用或用户状态已禁用；</br>服务执行人“Cid（cid）”使用状态已禁用或用户状态已禁用；</br>"),
                notes(v.getParentView()));

        // Event 1's entity is bd_material, so saving a subscription on it should clear this key.
        PluginUtil.getDisCache().put(EvtCacheHelper.EVENT_PREFIX + "bd_material", "cached");
        v = Host.open("evt_subscription");
        Host.set(v, "event", 1);
        Host.set(v, "service", 102);
        for (String[] f : new String[][] {{"entityrange", "currententity"}, {"evententity", "E1"}, {"operation", "audit"}, {"operationname", "Audit"}})
            Host.set(child(v), f[0], f[1]);
        save(v);
        // Event 1's own operation is audit, so a service operation of audit is refused.
        assertTrue(notes(v).contains("保存失败。“绑定事件”的事件定义执行操作与服务参数“执行操作”不允许相同。"));
        Host.set(child(v), "operation", "save");
        save(v);
        // An operation of save asks for a confirm about data-version checks before storing.
        assertTrue(notes(v).contains("confirm: 当前订阅涉及保存操作，为避免并发场景下数据被覆盖，建议在相关操作上开启“校验数据版本”，是否继续保存？"));
        Host.confirm(v, true);
        // optype is cosmic, taken from event 1's type, and the entity range and event entity are
        // stored as set.
        assertEquals(JSON.parseObject("{\"relationdesc\":\"\",\"optype\":\"cosmic\",\"entityrange\":\"currententity\",\"operationname\":\"Audit\",\"filtergridap\":\"{\\\"filterRow\\\":[]}\",\"evententity\":\"E1\",\"operation\":\"save\",\"operateparamsconf\":\"\"}"), stored(v.getModel().getDataEntity().getPkValue()));
        assertNull(PluginUtil.getDisCache().get(EvtCacheHelper.EVENT_PREFIX + "bd_material"));
    }
}
