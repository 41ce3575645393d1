/*
 * Drives the subscription failure and duration statistics lists through Host against a seeded
 * database. Each list sums t_wf_evtinstancecollect rows per subscription, resolves localized
 * subscription and service names, and links through to job lists. setUp resets Host and inserts
 * three subscriptions, four collect rows, and dead-letter and history jobs, so every test starts
 * from the same data. The tests check ordering, sums, the date-range limit, number search, paging
 * counts and drill-down links.
 */
package kd.bos.bec.devops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.mvc.list.ListView;

/** J25 failure statistics (EvtSubscriptionErrorList) and J26 duration statistics (EvtSubscriptionDurationList). */
class StatisticsJobsTest {
    @BeforeEach
    void setUp() throws Exception {
        Host.reset();
        Host.sql("insert into t_evt_service (fid, fnumber, fname) values (31, 'sendMsg', 'Send message');"
                + "insert into t_evt_service_l (fid, flocaleid, fname) values (31, 'zh_CN', '发送消息');"
                + "insert into t_evt_subscription (fid, fnumber, fname, fservice) values (21, 'sub_a', 'Sub A', 31), (22, 'sub_b', 'Sub B', 31), (23, 'other', 'Other', 31);"
                + "insert into t_evt_subscription_l (fid, flocaleid, fname) values (21, 'zh_CN', '订阅甲');"
                + "insert into t_wf_evtinstancecollect (fid, fsubscriptionid, ftotal, ferroredtotal, fcompletedtotal, fsubfullduration, fcompletedduration, fcreatedate) values"
                + " (1, 21, 10, 1, 9, 900, 450, {ts '2024-05-01 10:00:00'}), (2, 21, 5, 2, 3, 300, 150, {ts '2024-05-03 10:00:00'}),"
                + " (3, 22, 8, 5, 3, 600, 900, {ts '2024-05-02 10:00:00'}), (4, 23, 2, 0, 0, 0, 0, {ts '2024-05-02 10:00:00'});"
                + "insert into t_evt_deadletterjob (fid, fexecutionid, fstate) values (301, 22, 'failed'), (302, 21, 'failed');"
                + "insert into t_evt_hijobrecord (fid, fexecutionid, fstate, fcreatedate) values (201, 22, 'completed', {ts '2024-05-02 10:00:00'}),"
                + " (202, 22, 'failed', {ts '2024-05-02 10:00:00'}), (203, 21, 'completed', {ts '2024-05-02 10:00:00'})");
    }

    /**
     * Reads one column from the formatted display rows, in list order.
     */
    private static List<Object> col(ListView l, String c) { return l.formatted.stream().map(r -> r.get(c)).toList(); }

    private static List<Object> pks(ListView l) { return l.rows.stream().map(ListView::pkOf).toList(); }

    @Test
    void j25FailuresSummedPerSubscriptionFilteredAndLinked() {
        ListView l = Host.list("evt_subscriptionerror");
        // Rows are ordered by errored total, highest first: sub_b 5, sub_a 1+2=3, other 0.
        assertEquals(List.of("sub_b", "sub_a", "other"), col(l, "subscriptionnumber"));
        // Only sub_a has a zh_CN name row, so it shows 订阅甲; the other subscriptions fall back to
        // fname.
        assertEquals(List.of("Sub B", "订阅甲", "Other"), col(l, "subscriptionname"));
        assertEquals("发送消息", col(l, "servicename").get(0));
        assertEquals(List.of(5L, 3L, 0L), col(l, "erroredtotal").stream().map(x -> ((Number) x).longValue()).toList());
        // sub_a sums its two collect rows: 10 + 5 = 15.
        assertEquals(15L, ((Number) col(l, "total").get(1)).longValue());
        assertEquals(3, l.count);
        // This range stays within the limit but ends before sub_a's second collect row, so sub_a's
        // errored total drops from 3 to 1.
        Host.filter(l, "createdate", ">=", "2024-05-01 00:00:00");
        Host.filter(l, "createdate", "<=", "2024-05-02 12:00:00");
        assertEquals(1L, ((Number) col(l, "erroredtotal").get(1)).longValue(), "the 05-03 row is left out");
        // A null filter clears every condition before the next scenario starts.
        Host.filter(l, null, null, null);
        // This span covers more than seven days, so the list reports the range error instead of
        // querying.
        Host.filter(l, "createdate", ">=", "2024-04-01 00:00:00");
        Host.filter(l, "createdate", "<=", "2024-05-02 12:00:00");
        assertTrue(l.notes.contains("error: 执行时间查询范围不能超过7天。"));
        Host.filter(l, null, null, null);
        // An ftlike value of 'subscriptionnumber#' followed by numbers separated by \b searches
        // several numbers at once; sub_b and other match, giving keys 22 and 23.
        Host.filter(l, "subscriptionnumber", "ftlike", "subscriptionnumber#sub_b\bother");
        assertEquals(List.of(22L, 23L), pks(l));
        // sub_b's number link opens the dead-letter list limited to its execution id, so only job
        // 301 shows.
        Host.link(l, 0, "subscriptionnumber");
        ListView dead = (ListView) Host.current();
        assertEquals("evt_deadletterjob", dead.getBillFormId());
        assertEquals(List.of(301L), pks(dead));
        Host.back();
        // A statistics row has no business bill behind it, so btnbill only tips that the bill does
        // not exist.
        Host.select(l, 0);
        Host.item(l, "btnbill");
        assertTrue(l.notes.contains("tip: 单据不存在"), l.notes.toString());
    }

    @Test
    void j26DurationsAndAveragesSortedAndLinkedToCompletedJobs() {
        ListView l = Host.list("evt_subscriptionduration");
        // The duration list returns the subscriptions in the same order as the failure list.
        assertEquals(List.of("sub_b", "sub_a", "other"), col(l, "subscriptionnumber"));
        // sub_a's sums are: completed 9+3=12, completed duration 450+150=600, full duration
        // 900+300=1200.
        assertEquals(List.of(12L, 600L, 1200L), List.of("completedtotal", "completedduration", "subfullduration").stream()
                .map(c -> ((Number) col(l, c).get(1)).longValue()).toList());
        // Each average divides by the completed total: 600/12 = 50 and 1200/12 = 100. compareTo
        // ignores scale, so a value such as 50.00 also passes.
        assertEquals(0, new BigDecimal("50").compareTo(new BigDecimal(col(l, "avgcompletedduration").get(1).toString())));
        assertEquals(0, new BigDecimal("100").compareTo(new BigDecimal(col(l, "avgsubfullduration").get(1).toString())));
        // other has zero completions, so its average shows 0 rather than failing on a division by
        // zero.
        assertEquals(0, ((Number) col(l, "avgcompletedduration").get(2)).intValue(), "no completions: 0");
        // The link opens the history-job list limited to sub_b's completed jobs: 201 shows, but
        // the failed 202 does not.
        Host.link(l, 0, "subscriptionnumber");
        ListView hi = (ListView) Host.current();
        assertEquals("evt_hijob", hi.getBillFormId());
        assertEquals(List.of(201L), pks(hi));
    }

    @Test
    void totalCountsMoreSubscriptionsThanOnePage() throws Exception {
        // Adds 101 subscriptions with one collect row each, so with the three seeded ones there
        // are 104 rows to list.
        Host.sql("insert into t_evt_subscription (fid, fnumber) select 1000 + \"X\", 'many_' || \"X\" from system_range(1, 101);"
                + "insert into t_wf_evtinstancecollect (fid, fsubscriptionid, ftotal, ferroredtotal) select 1000 + \"X\", 1000 + \"X\", 1, 1 from system_range(1, 101)");
        for (String form : new String[] {"evt_subscriptionerror", "evt_subscriptionduration"}) {
            ListView l = Host.list(form);
            // The first page holds 100 rows, while count still reports all 104.
            assertEquals(100, l.rows.size());
            assertEquals(104, l.count, form);
        }
    }

    @Test
    void numberSearchAfterADateFilterStillFilters() {
        // Each list must still apply the number search after a date condition has been set; only
        // sub_a (21) remains.
        for (String form : new String[] {"evt_subscriptionerror", "evt_subscriptionduration"}) {
            ListView l = Host.list(form);
            Host.filter(l, "createdate", ">=", "2024-05-01 00:00:00");
            Host.filter(l, "subscriptionnumber", "ftlike", "subscriptionnumber#sub_a");
            assertEquals(List.of(21L), pks(l), form + " " + l.notes);
        }
    }
}
