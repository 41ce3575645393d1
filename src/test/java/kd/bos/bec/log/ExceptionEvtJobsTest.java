/*
 * Covers the dead-letter list and form over t_evt_deadletterjob. setUp seeds job 101, whose
 * subscription has localized names and whose stack message is JSON with the cause marker, and job
 * 102, whose subscription 99 does not exist. Activation needs a permission grant row. It moves the
 * selected dead letters into t_evt_jobrecord, writes one operation log for the whole batch and
 * refreshes the list.
 */
package kd.bos.bec.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.bos.host.db.Db;
import kd.bos.mvc.list.ListView;

/** J23 the dead-letter list (ExceptionEvtsListPlugin) and J24 the dead-letter form (ExceptionEvtPlugin). */
class ExceptionEvtJobsTest {
    @BeforeEach
    void setUp() throws Exception {
        Host.reset();
        Host.sql("insert into t_evt_event (fid, fnumber, fname) values (11, 'bd_material.save', 'Material saved'), (12, 'bd_customer.audit', 'Customer audited');"
                + "insert into t_evt_event_l (fid, flocaleid, fname) values (11, 'zh_CN', '物料保存');"
                + "insert into t_evt_subscription (fid, fnumber, fname, fevent) values (21, 'sub_a', 'Sub A', 11);"
                + "insert into t_evt_subscription_l (fid, flocaleid, fname) values (21, 'zh_CN', '订阅甲');"
                + "insert into t_evt_deadletterjob (fid, fexecutionid, fprocessinstanceid, fbusinesskey, fentitynumber, fstate, fcreatedate, fexceptionmsg, ferrortype,"
                + " fjobhandlertype, fprocessdefinitionid, fexceptionstackmessage) values"
                + " (101, 21, 11, '12', 'evt_event', 'failed', {ts '2024-05-01 10:00:00'}, 'NPE at line 3', 'bizerror', 'evtHandler', 'pd1',"
                + " '{\"zh_CN\":\"服务执行失败Evt_Log_Cause_Real_Cause\",\"en_US\":\"failed\"}'),"
                + " (102, 99, 12, '77', 'evt_event', 'failed', {ts '2024-05-02 10:00:00'}, 'bang', '', '', '', '{\"zh_CN\":\"简单\"}')");
    }

    /**
     * Returns a table's ids in ascending order, to see which rows moved.
     */
    private static List<Object> ids(String table) {
        return Db.rows("select fid from " + table + " order by fid").stream().map(r -> r.get("fid")).toList();
    }

    @Test
    void j23ListShowsNamesFiltersAndActivatesWithTheGrant() throws Exception {
        ListView list = Host.list("evt_deadletterjob");
        assertEquals("异常信息", list.getFormShowParameter().getCaption());
        // Job 101 resolves subscription 21 and event 11, and both have zh_CN name rows.
        assertEquals(List.of("物料保存", "订阅甲"), List.of(list.formatted.get(0).get("evtname"), list.formatted.get(0).get("evtsubscriptionname")));
        // Job 102's event name is resolved from process instance id 12; event 12 has no zh_CN row,
        // so fname shows.
        assertEquals("Customer audited", list.formatted.get(1).get("evtname"));
        Host.filter(list, "evtname", "=", "Customer audited");
        assertEquals(List.of(102L), list.rows.stream().map(ListView::pkOf).toList());
        Host.filter(list, null, null, null);
        Host.filter(list, "createdate", ">=", "2024-01-01 00:00:00");
        // The upper bound lies four months after the lower one, beyond the three-month limit.
        Host.filter(list, "createdate", "<=", "2024-05-01 00:00:00");
        assertTrue(list.notes.contains("error: “操作时间”查询范围不能超过三个月。"), list.notes.toString());
        Host.filter(list, null, null, null);
        Host.select(list, 0);
        // Without a grant, activation only tips and moves nothing.
        Host.item(list, "baractivate");
        assertTrue(list.notes.contains("tip: 您没有“激活”权限。"));
        assertEquals(List.of(), ids("t_evt_jobrecord"));
        // With a grant row for user 1 on this entity, the same click activates job 101.
        Host.sql("insert into t_perm_grant (fid, fuserid, fentity, fpermitem) values (1, 1, 'evt_deadletterjob', '1RG9K85FQ=HP')");
        Host.item(list, "baractivate");
        assertTrue(list.notes.contains("success: 激活成功。"));
        // 101 is now a job and no longer a dead letter. The op log names it, and the list
        // refreshes to one row with the selection cleared.
        assertEquals(List.of(101L), ids("t_evt_jobrecord"));
        assertEquals(List.of(102L), ids("t_evt_deadletterjob"));
        assertEquals("将异常Id[101]激活", Db.rows("select fopdesc from t_wf_oplog").get(0).get("fopdesc"));
        assertEquals(1, list.rows.size());
        assertTrue(list.getSelectedRows().isEmpty());
        Host.link(list, 0, "businesskey");
        assertEquals("evt_deadletterjob", Host.current().getFormShowParameter().getFormId());
        assertEquals(102L, Host.current().getModel().getValue("id"));
    }

    @Test
    void j23ActivationRefusesOverAHundredAndReportsEachFailedId() throws Exception {
        StringBuilder sql = new StringBuilder("insert into t_perm_grant (fid, fuserid, fentity, fpermitem) values (1, 1, 'evt_deadletterjob', '1RG9K85FQ=HP');");
        // 99 more dead letters bring the list to 101 rows, so 101 rows can be selected.
        for (int i = 0; i < 99; i++) sql.append("insert into t_evt_deadletterjob (fid, fstate) values (").append(1000 + i).append(", 'failed');");
        Host.sql(sql.toString());
        ListView list = Host.list("evt_deadletterjob");
        // Selecting 101 rows exceeds the 100-row limit, so nothing is activated.
        Host.select(list, java.util.stream.IntStream.range(0, 101).toArray());
        Host.item(list, "baractivate");
        assertTrue(list.notes.contains("tip: 最多选择100条数据。"));
        assertEquals(List.of(), ids("t_evt_jobrecord"));
        Host.selectPk(list, 101L, 102L);
        // 101 disappears after it is selected, so its activation fails with a per-id error. 102
        // still goes through, and the op log lists both ids.
        Host.sql("delete from t_evt_deadletterjob where fid = 101");
        Host.item(list, "baractivate");
        assertTrue(list.notes.contains("error: ID为101的任务激活失败。"), list.notes.toString());
        assertEquals(List.of(102L), ids("t_evt_jobrecord"));
        assertEquals("将异常Id[101,102]激活", Db.rows("select fopdesc from t_wf_oplog").get(0).get("fopdesc"));
    }

    @Test
    void j23BtnbillOpensTheBillOnceOrSaysItIsGone() {
        ListView list = Host.list("evt_deadletterjob");
        Host.item(list, "btnbill");
        assertTrue(list.notes.contains("tip: 请选择要执行的数据。"));
        Host.select(list, 0, 1);
        Host.item(list, "btnbill");
        assertTrue(list.notes.contains("tip: 请选择一行数据，您当前选择了2行。"));
        // Row 1 is job 102, whose business key 77 names no event.
        Host.select(list, 1);
        Host.item(list, "btnbill");
        assertTrue(list.notes.contains("tip: 单据不存在"));
        // Row 0 is job 101; its business key 12 and entity evt_event become pkId and formId.
        Host.select(list, 0);
        Host.item(list, "btnbill");
        IFormView bill = Host.current();
        assertEquals("wf_openbills", bill.getFormShowParameter().getFormId());
        assertEquals("12", bill.getFormShowParameter().getCustomParam("pkId"));
        assertEquals("evt_event", bill.getFormShowParameter().getCustomParam("formId"));
        Host.back();
        // A second click reuses the open bill tab, so wf_openbills is opened only once.
        Host.item(list, "btnbill");
        assertEquals(bill, Host.current(), "the open tab is reused");
        assertEquals(1, Host.log.stream().filter(s -> s.startsWith("open wf_openbills")).count());
    }

    @Test
    void j24FormCopiesDisplayFieldsLocalizesTheMessageAndNames() {
        IFormView v = Host.open("evt_deadletterjob", 101L);
        // The display fields are copies of stored values: error type, handler type, id, process
        // instance, execution and process definition.
        assertEquals(List.of("bizerror", "evtHandler", 101L, 11L, 21L, "pd1"),
                List.of("errortypedisplay", "handlertype_show", "errid", "proinstanceidshow", "executionidshow", "procedefidshow").stream().map(f -> v.getModel().getValue(f)).toList());
        // The cause marker in the zh_CN stack text is replaced by the details label followed by
        // fexceptionmsg.
        assertEquals("服务执行失败详细信息：NPE at line 3", v.getModel().getValue("exceptionmessage"));
        assertEquals(List.of("物料保存", "订阅甲"), List.of(v.getModel().getValue("evtname"), v.getModel().getValue("evtsubscriptionname")));
        IFormView w = Host.open("evt_deadletterjob", 102L);
        // Without the marker, the zh_CN text shows on its own.
        assertEquals("简单", w.getModel().getValue("exceptionmessage"));
        assertEquals("Customer audited", w.getModel().getValue("evtname"), "no subscription: the event's own name");
        Db.exec("insert into t_evt_deadletterjob (fid, fexecutionid, fprocessinstanceid, fexceptionstackmessage) values (103, 21, 11, 'plain text')");
        IFormView plain = Host.open("evt_deadletterjob", 103L);
        // A stack message that is not JSON still leaves the event and subscription names resolved.
        assertEquals(List.of("物料保存", "订阅甲"), List.of(plain.getModel().getValue("evtname"), plain.getModel().getValue("evtsubscriptionname")), "a message that is no JSON");
    }
}
