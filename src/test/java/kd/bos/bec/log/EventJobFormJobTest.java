/*
 * Opens job forms by id and reads back the message, event name and subscription name each form
 * computes. setUp seeds four cases: a job whose message is in both the log store and the log
 * entity, a job whose log-entity message carries a cause marker with the root cause in the history
 * table, a history-only job and a job-table-only job. The bec.lang property switches the display
 * language to en_US and is cleared afterwards, so later tests keep zh_CN.
 */
package kd.bos.bec.log;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.IFormView;
import kd.bos.host.Host;

/** J21 the job form (EventJobPlugin): message from the log store, the log entity or the job tables; event and handler names. */
class EventJobFormJobTest {
    @BeforeEach
    void setUp() throws Exception {
        Host.reset();
        Host.sql("insert into t_evt_event (fid, fnumber, fname) values (7, 'ev7', 'Save event'), (9, 'ev9', '审核事件');"
                + "insert into t_evt_event_l (fid, flocaleid, fname) values (7, 'zh_CN', '保存事件');"
                + "insert into t_evt_subscription (fid, fnumber, fname, fevent) values (70, 'sub70', 'Send', 7);"
                + "insert into t_evt_subscription_l (fid, flocaleid, fname) values (70, 'zh_CN', '发消息');"
                + "insert into t_evt_jobrecord (fid, fprocessinstanceid, fexecutionid, frootjobid, fexceptionmsg) values"
                + " (301, 9, 0, 301, 'job table'), (302, 7, 70, 302, 'x'), (304, 0, 0, 304, 'only in job table');"
                + "insert into t_evt_loges (fid, fjobid, flogdata_tag) values (1, 301, '{\"zh_CN\":\"日志存储\",\"en_US\":\"log store\"}');"
                + "insert into t_evt_log (fid, fjobid, fcontent) values (1, 301, 'evt_log'),"
                + " (2, 302, '{\"zh_CN\":\"调用失败Evt_Log_Cause_Real_Cause\",\"en_US\":\"call failedEvt_Log_Cause_Real_Cause\"}');"
                + "insert into t_evt_hijobrecord (fid, fprocessinstanceid, fexecutionid, frootjobid, fexceptionmsg) values"
                + " (402, 7, 0, 302, '{\"zh_CN\":\"连接被拒绝\",\"en_US\":\"refused\"}'), (303, 0, 70, 303, '{\"zh_CN\":\"历史表\",\"en_US\":\"history\"}')");
    }

    /**
     * Returns the message, event name and subscription name, in that order.
     */
    private static List<Object> shown(String form, long id) {
        IFormView v = Host.open(form, id);
        return Arrays.asList(v.getModel().getValue("exceptionmessage"), v.getModel().getValue("evtname"), v.getModel().getValue("evtsubscriptionname"));
    }

    @Test
    void j21MessageAndNamesComeFromTheLogsOrTheJobTables() {
        // Job 301's message comes from the log store, which is read ahead of t_evt_log. It has no
        // subscription, so the event name comes from event 9 and the subscription name is empty.
        assertEquals(Arrays.asList("日志存储", "审核事件", ""), shown("evt_job", 301), "log store first; no subscription: the event's name");
        // The Evt_Log_Cause_Real_Cause marker is replaced by the details label followed by the
        // message of the history row with the same root job, 302.
        assertEquals(Arrays.asList("调用失败详细信息：连接被拒绝", "保存事件", "发消息"), shown("evt_job", 302), "evt_log, the root cause appended from the history table");
        assertEquals(Arrays.asList("历史表", "保存事件", "发消息"), shown("evt_hijob", 303), "no event: history table; names from the subscription");
        // With no log rows, the message comes from the job table itself.
        assertEquals("only in job table", shown("evt_job", 304).get(0));
        System.setProperty("bec.lang", "en_US");
        try {
            assertEquals("log store", shown("evt_job", 301).get(0));
            // Under en_US the English text is taken on both sides of the inserted label.
            assertEquals("call failed详细信息：refused", shown("evt_job", 302).get(0));
        } finally {
            System.clearProperty("bec.lang");
        }
    }
}
