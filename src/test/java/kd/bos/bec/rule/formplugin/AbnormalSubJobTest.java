/*
 * Drives the abnormal-subscription dialog against seeded tables in which subscriptions 202 and 203
 * already have abnormal records and 201 has none. It then checks the tips each OK click adds and
 * the map the dialog hands back when it finally closes. Every refused click leaves the dialog open
 * and appends one tip to the view's notes. A later click can still succeed once the remaining
 * fields are filled.
 */
package kd.bos.bec.rule.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;

/** J30: the abnormal subscription dialog. */
class AbnormalSubJobTest {
    @Test
    void j30DialogRefusesRecordedSubscriptionsAndReturnsTheChoice() throws Exception {
        // Reset before seeding, so the subscription and abnormal rows below are the only data this
        // test relies on.
        Host.reset();
        Host.sql("insert into t_evt_subscription (fid, fnumber) values (201, 'sub_a'), (202, 'sub_b'), (203, 'sub_c');"
                + "insert into t_evt_abnormalsubs (fid, fsubscriptionid, fsubscriptionnumber, fsubstate) values (1, 202, 'sub_b', '2'), (2, 203, 'sub_c', '1')");
        FormView v = (FormView) Host.open("evt_addabnormalsub");
        // The first click with nothing filled, and the second with only subscriptions chosen, each
        // add the required-field tip; these are the first two notes asserted below.
        Host.click(v, "btnok");
        Host.set(v, "subscriptionid", List.of(201L, 202L, 203L));
        Host.click(v, "btnok");
        Host.set(v, "dealoption", "suspendSub");
        // With dealoption filled, the 201–203 choice is refused with a tip that names only sub_c.
        // After the choice is cut to 201 and 202 under toDeadLetter, the refusal names sub_b. Each
        // refused click adds exactly one tip.
        Host.click(v, "btnok");
        Host.set(v, "dealoption", "toDeadLetter");
        Host.set(v, "subscriptionid", List.of(201L, 202L));
        Host.click(v, "btnok");
        String tip = "tip: 编码为[%s]的订阅已经在异常订阅列表中记录，无法新增，请先恢复异常订阅或重新选择事件订阅。";
        assertEquals(List.of("tip: 请录入必录字段。", "tip: 请录入必录字段。", String.format(tip, "sub_c"), String.format(tip, "sub_b")), v.notes);
        // After all four refusals the dialog is still open, so the same view can be filled again.
        assertFalse(v.isClosed());
        Host.set(v, "dealoption", "suspendSub");
        Host.set(v, "explain", "连续失败");
        // The same 201 and 202 pair that was refused under toDeadLetter is accepted here, with
        // suspendSub and an explain filled in, and the dialog closes.
        Host.click(v, "btnok");
        assertTrue(v.isClosed());
        Map<?, ?> back = (Map<?, ?>) Host.returned.get(0);
        assertEquals(List.of(201L, 202L), back.get("subscriptionid"));
        assertEquals("suspendSub", back.get("dealoption"));
        // Compared through toString, so the check holds whatever object the model keeps for
        // explain.
        assertEquals("连续失败", back.get("explain").toString());
    }
}
