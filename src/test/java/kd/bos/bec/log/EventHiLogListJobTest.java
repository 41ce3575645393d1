/*
 * Checks the consumption-log list over the history job table. It covers newest-first rows, masked
 * executors, localized messages, the seven-day limit on the date filter, and the business-key link
 * that opens the job form.
 */
package kd.bos.bec.log;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.mvc.list.ListView;

/** J22 the consumption log list (EventHiLogListPlugin) over t_evt_hijobrecord. */
class EventHiLogListJobTest {
    @Test
    void j22RowsNewestFirstRangeCheckedAndLinked() throws Exception {
        Host.reset();
        Host.sql("insert into t_evt_hijobrecord (fid, fbusinesskey, fcreatedate, fexecutor, fexceptionmsg) values"
                + " (201, 'a', {ts '2024-03-03 10:00:00'}, '10.0.0.1', '{\"zh_CN\":\"成功\",\"en_US\":\"done\"}'),"
                + " (202, 'b', {ts '2024-03-05 10:00:00'}, '10.0.0.2', 'ok'), (203, 'c', {ts '2024-03-20 10:00:00'}, '172.16.5.9', 'bad')");
        ListView l = Host.list("evt_hijob");
        // Rows are ordered by creation time, newest first.
        assertEquals(List.of(203L, 202L, 201L), l.rows.stream().map(ListView::pkOf).toList());
        assertEquals(3, l.count, "no filter: all rows counted");
        // Each executor shows with its two middle parts replaced by *.
        assertEquals(List.of("172.*.*.9", "10.*.*.2", "10.*.*.1"), l.formatted.stream().map(r -> r.get("executor")).toList());
        // A JSON message shows its zh_CN text; plain text shows unchanged.
        assertEquals("成功", l.formatted.get(2).get("exceptionmessage"));
        Host.filter(l, "createdate", ">=", "2024-03-01 00:00:00");
        Host.filter(l, "createdate", "<=", "2024-03-09 00:00:00");
        // A span over seven days reports the error and leaves the list empty.
        assertEquals("error: 执行时间查询范围不能超过7天。", l.notes.get(l.notes.size() - 1));
        assertEquals(0, l.rows.size());
        Host.filter(l, null, null, null);
        Host.filter(l, "createdate", ">=", "2024-03-01 00:00:00");
        // A span of exactly seven days is accepted and keeps rows 202 and 201.
        Host.filter(l, "createdate", "<=", "2024-03-08 00:00:00");
        assertEquals(2, l.count);
        assertEquals(List.of(202L, 201L), l.rows.stream().map(ListView::pkOf).toList());

        // Row 1 is job 201; its link opens a non-modal job form loaded with that id.
        Host.link(l, 1, "businesskey");
        IFormView job = Host.current();
        assertEquals("evt_hijob", job.getFormShowParameter().getFormId());
        assertEquals(ShowType.NonModal, job.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals(201L, job.getModel().getValue("id"));
    }
}
