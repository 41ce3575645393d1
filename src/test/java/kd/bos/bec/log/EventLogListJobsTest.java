/*
 * Drives the event log list, which reads t_evt_jobrecord or t_evt_hijobrecord according to the
 * jobstate filter and adds event and subscription names. The first test covers the empty start
 * without jobstate, the filter compare types, formatting, name filters, the three-month limit and
 * preset filters passed in the open parameters. The second covers the bill button, the
 * business-key link and deletion across both tables. setUp seeds two current jobs and one history
 * job.
 */
package kd.bos.bec.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.filter.CompareType;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.bos.host.db.Db;
import kd.bos.mvc.list.ListView;

/** J20 the event log list (EventLogListPlugin) over t_evt_jobrecord and t_evt_hijobrecord. */
class EventLogListJobsTest {
    @BeforeEach
    void setUp() throws Exception {
        Host.reset();
        Host.sql("insert into t_evt_event (fid, fnumber, fname) values (7, 'ev7', 'Save'), (9, 'ev9', '审核事件');"
                + "insert into t_evt_event_l (fid, flocaleid, fname) values (7, 'zh_CN', '保存事件');"
                + "insert into t_evt_subscription (fid, fnumber, fname, fevent) values (70, 'sub70', '发消息', 7), (90, 'sub90', '写日志', 9);"
                + "insert into t_evt_jobrecord (fid, fprocessinstanceid, fexecutionid, fbusinesskey, fentitynumber, fcreatedate, fexecutor, fexceptionmsg) values"
                + " (101, 7, 70, '7', 'evt_event', {ts '2024-03-01 10:00:00'}, '10.1.2.3', '{\"zh_CN\":\"超时\",\"en_US\":\"timeout\"}'),"
                + " (102, 9, 90, '999', 'evt_event', {ts '2024-03-02 10:00:00'}, '192.168.0.44', 'plain');"
                + "insert into t_evt_hijobrecord (fid, fprocessinstanceid, fexecutionid, fcreatedate, fexecutor) values (201, 7, 70, {ts '2024-03-03 10:00:00'}, '10.0.0.1')");
    }

    private static List<Object> col(ListView l, String c) { return l.formatted.stream().map(r -> r.get(c)).toList(); }

    /**
     * Returns the newest note on a list view, where the latest tip or error appears.
     */
    private static String last(IFormView v) { return ((ListView) v).notes.get(((ListView) v).notes.size() - 1); }

    @Test
    void j20ListReadsTheChosenJobTableWithNamesAndFilters() {
        ListView l = Host.list("evt_job");
        assertEquals("事件日志", l.getFormShowParameter().getCaption());
        // Without a jobstate choice the list tips and shows no rows instead of querying.
        assertEquals(List.of("tip: 请选择“事件运行状态”。"), l.notes, "no jobstate: a tip and no rows");
        assertEquals(0, l.rows.size());
        // Collects the compare types each scheme filter column offers, keyed by field name.
        Map<String, List<String>> types = new java.util.HashMap<>();
        for (FilterColumn c : l.filterContainer.getSchemeFilterView().getFilterColumns())
            types.put(c.getFieldName(), ((SchemeFilterColumn) c).getCompareTypes().stream().map(CompareType::getId).toList());
        assertEquals(List.of("10", "11", "13", "24", "61", "63", "92"), types.get("createdate"));
        assertEquals(List.of("checkboxequal"), types.get("jobstate"));
        assertEquals(List.of("equal"), types.get("evtname"));
        assertEquals(List.of("equal"), l.compareTypes.get("evtsubscriptionname").stream().map(CompareType::getId).toList());
        // No field whose name starts with evt is offered as a fast filter.
        assertTrue(l.filterContainer.getFastFilterColumns().stream().noneMatch(c -> c.getFieldName().startsWith("evt")));

        // jobstate evt_job reads t_evt_jobrecord, evt_hijob reads the history table, and any other
        // value only tips.
        Host.filter(l, "jobstate", "=", "evt_job");
        assertEquals(2, l.count);
        assertEquals(List.of("999", "7"), col(l, "businesskey"), "newest first");
        assertEquals(List.of("192.*.*.44", "10.*.*.3"), col(l, "executor"));
        // The plain message passes through, while job 101's JSON message gives its zh_CN text.
        assertEquals(List.of("plain", "超时"), col(l, "exceptionmessage"));
        // Event 7 has a zh_CN name row, so 保存事件 replaces Save.
        assertEquals(List.of("审核事件", "保存事件"), col(l, "evtname"));
        assertEquals(List.of("写日志", "发消息"), col(l, "evtsubscriptionname"));
        System.setProperty("bec.lang", "en_US");
        try {
            // refresh reads the rows again under en_US, so job 101 now shows timeout.
            l.refresh();
            assertEquals(List.of("plain", "timeout"), col(l, "exceptionmessage"));
        } finally {
            System.clearProperty("bec.lang");
        }
        // Filtering on the event name keeps only job 101, whose business key is 7.
        Host.filter(l, "evtname", "=", "保存事件");
        assertEquals(List.of("7"), col(l, "businesskey"));
        Host.filter(l, null, null, null);
        Host.filter(l, "jobstate", "=", "evt_job");
        // Filtering on the subscription name keeps only job 102, which belongs to subscription 90.
        Host.filter(l, "evtsubscriptionname", "=", "写日志");
        assertEquals(List.of("999"), col(l, "businesskey"));
        // A five-month span exceeds the three-month limit, so the list reports the error and
        // empties.
        Host.filter(l, "createdate", ">=", "2024-01-01 00:00:00");
        Host.filter(l, "createdate", "<=", "2024-06-01 00:00:00");
        assertEquals("error: “操作时间”查询范围不能超过三个月。", last(l));
        assertEquals(0, l.rows.size());

        Host.filter(l, null, null, null);
        Host.filter(l, "jobstate", "=", "evt_hijob");
        assertEquals(List.of(201L), l.rows.stream().map(ListView::pkOf).toList());
        Host.filter(l, null, null, null);
        Host.filter(l, "jobstate", "=", "other");
        assertEquals("tip: 请选择“事件运行状态”。", last(l));
        assertEquals(0, l.rows.size());

        // Preset filters come from the data map in the open parameters; keys that are not job
        // fields, such as nosuch, are dropped.
        ListView pre = Host.list("evt_job", Map.of("data", Map.of("executionid", "90", "nosuch", "1")));
        Host.filter(pre, "jobstate", "=", "evt_job");
        assertEquals("[executionid = '90']", pre.presetFilters().toString(), "fields the job lacks are left out");
        assertEquals(List.of("999"), col(pre, "businesskey"));
    }

    @Test
    void j20DeleteLinkAndBusinessBill() throws Exception {
        ListView l = Host.list("evt_job");
        Host.filter(l, "jobstate", "=", "evt_job");
        // With no row selected, btnbill only tips; with two rows selected, it tips with the count.
        Host.item(l, "btnbill");
        assertEquals("tip: 请选择要执行的数据。", last(l));
        Host.select(l, 0, 1);
        Host.item(l, "btnbill");
        assertEquals("tip: 请选择一行数据，您当前选择了2行。", last(l));
        // Job 102's business key 999 matches no event, so the bill does not exist.
        Host.selectPk(l, 102L);
        Host.item(l, "btnbill");
        assertEquals("tip: 单据不存在", last(l), "job 102 names event 999, which is gone");
        // Job 101 opens wf_openbills with pkId 7 and formId evt_event, taken from the job's
        // business key and entity number.
        Host.selectPk(l, 101L);
        Host.item(l, "btnbill");
        IFormView bill = Host.current();
        assertEquals("wf_openbills", bill.getFormShowParameter().getFormId());
        assertEquals("7", bill.getFormShowParameter().getCustomParam("pkId"));
        assertEquals("evt_event", bill.getFormShowParameter().getCustomParam("formId"));
        Host.back();
        // Asking for the same bill again switches back to the open tab without a second open, and
        // the selection is cleared.
        Host.selectPk(l, 101L);
        Host.item(l, "btnbill");
        assertEquals(bill, Host.current(), "the open tab is reused");
        assertEquals(1, Host.log.stream().filter(s -> s.startsWith("open wf_openbills")).count());
        assertTrue(l.getSelectedRows().isEmpty());
        Host.back();

        // Under newest-first ordering row 1 is job 101, and its link opens the job form.
        Host.link(l, 1, "businesskey");
        IFormView job = Host.current();
        assertEquals("evt_job", job.getFormShowParameter().getFormId());
        assertEquals(101L, job.getModel().getValue("id"));
        Host.back();

        // Moves id 102 into the history table, so deleting both selected rows must remove it
        // there.
        Host.sql("insert into t_evt_hijobrecord (fid) values (102); delete from t_evt_jobrecord where fid = 102");
        Host.select(l, 0, 1);
        Host.item(l, "bardelete");
        assertEquals("success: 删除成功。", last(l));
        assertEquals(0, l.rows.size());
        // 201 remains because it was not selected, while 102 was deleted from the history table.
        assertEquals(List.of(201L), Db.rows("select fid from t_evt_hijobrecord").stream().map(r -> r.get("fid")).toList(), "102 went from the other table");
        assertTrue(Db.rows("select fid from t_evt_jobrecord").isEmpty());

        // With a preset filter but no jobstate, the list reads the history table by default.
        ListView pre = Host.list("evt_job", Map.of("data", Map.of("executionid", "70")));
        assertEquals(List.of(201L), pre.rows.stream().map(ListView::pkOf).toList(), "no jobstate, a preset filter: evt_hijob");
        Host.select(pre, 0);
        Host.item(pre, "bardelete");
        assertEquals("success: 删除成功。", last(pre));
        assertTrue(Db.rows("select fid from t_evt_hijobrecord").isEmpty());
    }
}
