/*
 * Tests the execution-rule form, the fail-fast rule form and the rule list against three seeded
 * rules. These are a failure-rate rule 1001 with stored parameters and one shield subscription, an
 * overtime rule 1002 with no parameters, and a fail-fast rule. A save first checks the required
 * fields, then that the record already exists, then the scene's parameter JSON, then the shield
 * entries. A successful save writes the parameters, a generated explanation, a modify date and the
 * shield rows, removes the overtime cache key, posts its success tip on the list and closes the
 * form. The list's enable and disable buttons rewrite fstatus for the selected rows and refresh
 * the list.
 */
package kd.bos.bec.rule.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.util.PluginUtil;
import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.bos.host.db.Db;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/** J27 to J29: the rule form, the fail-fast rule form and the rule list. */
class RuleJobsTest {
    @BeforeEach
    void setUp() throws Exception {
        Host.reset();
        // Rule 1001 already shields 201, which the duplicate check in the save test depends on.
        // The list tests assume rows 0, 1 and 2 are 1001, 1002 and the fail-fast rule.
        Host.sql("insert into t_evt_subscription (fid, fnumber) values (201, 'sub_a'), (202, 'sub_b');"
                + "insert into t_evt_regulation (fid, fnumber, fname, ftriggertime, fscene, ferrorlevel, fdealoption, fstatus, fparam) values"
                + " (1001, 'failureRateAbnormal', 'r1', 'after', 'failureRate', 'high', 'suspendSub', '1', '{\"failureRate\":\"0.5\",\"baseCount\":\"10\"}'),"
                + " (1002, 'overtimeFailureAbnormal', 'r2', 'after', 'overtime', 'high', 'suspendSub', '1', null),"
                + " (2295845716523746304, 'failfast', 'r3', 'after', 'failfast', 'high', 'toDeadLetter', '1', null);"
                + "insert into t_evt_regulation_l (fid, flocaleid, fname) values (1001, 'zh_CN', 'r1'), (1002, 'zh_CN', 'r2'), (2295845716523746304, 'zh_CN', 'r3');"
                + "insert into t_evt_ruleshieldsubs (fid, fsubscriptionid) values (1001, 201)");
    }

    /**
     * Returns the newest tip, or null when the view has none yet; notes grow over a view's life,
     * so only the latest one reflects the last action.
     */
    private static String lastNote(IFormView v) {
        List<String> n = ((FormView) v).notes;
        return n.isEmpty() ? null : n.get(n.size() - 1);
    }

    @Test
    void j27RuleFormTakesParamsRefusesDuplicatesAndSaves() {
        ListView list = Host.list("evt_regulation");
        // Row 1 is the overtime rule. Its form records both advconbaritemap items as hidden, while
        // the failure-rate rule form, checked at the end of the list test, never records
        // advconbaritemap at all.
        Host.link(list, 1, "number");
        assertEquals(Map.of("advconbaritemap", false, "advconbaritemap1", false), ((FormView) Host.current()).visible);
        Host.back();
        Host.link(list, 0, "number");
        IFormView rule = Host.current();
        // The param click opens evt_ruleparam and passes the stored fparam keys plus the current
        // scene as custom params.
        Host.click(rule, "param");
        IFormView param = Host.current();
        assertEquals("evt_ruleparam", param.getFormShowParameter().getFormId());
        assertEquals(Map.of("failureRate", "0.5", "baseCount", "10", "scene", "failureRate"), param.getFormShowParameter().getCustomParams());
        Host.set(param, "failureRate", "0.3");
        Host.set(param, "baseCount", "12");
        // Closing the parameter form writes its values back into param as a JSON string, with
        // failureRate before baseCount.
        Host.close(param);
        assertEquals("{\"failureRate\":\"0.3\",\"baseCount\":\"12\"}", rule.getModel().getValue("param"));
        // Entry row 1 gets 201, the same subscription as row 0, so the save is refused with the
        // duplicate tip and the shield table keeps its single row.
        Host.set(rule, "subscriptionid", 201L, 1);
        Host.item(rule, "bar_save");
        assertEquals("tip: 屏蔽规则的订阅列表有重复数据，请重新选择或删除重复数据。", lastNote(rule));
        assertEquals(1, Db.rows("select * from t_evt_ruleshieldsubs").size());
        Host.set(rule, "subscriptionid", 202L, 1);
        // A value is planted under the overtime cache key so that the later assertNull proves a
        // successful save removes it.
        PluginUtil.getDisCache().put(EvtCacheHelper.RULEOVERTIMES_KEY, "cached");
        Host.item(rule, "bar_save");
        Map<String, Object> row = Db.rows("select fparam, fmodifydate, l.fexplain from t_evt_regulation r join t_evt_regulation_l l on l.fid = r.fid where r.fid = 1001").get(0);
        assertEquals("{\"failureRate\":\"0.3\",\"baseCount\":\"12\"}", row.get("fparam"));
        // Built from the saved values: baseCount 12 gives "recent 12 executions", failureRate 0.3
        // gives 30%, and suspendSub appears as a label followed by its code.
        assertEquals("订阅最近12次执行中失败率达到30%时，处理方式：暂停订阅（suspendSub）。", row.get("fexplain"));
        assertNotNull(row.get("fmodifydate"));
        assertEquals(List.of(201L, 202L), Db.rows("select fsubscriptionid from t_evt_ruleshieldsubs order by fsubscriptionid").stream().map(r -> r.get("fsubscriptionid")).toList());
        assertNull(PluginUtil.getDisCache().get(EvtCacheHelper.RULEOVERTIMES_KEY));
        // The success tip lands on the list that opened the form, not on the rule view, and the
        // rule form closes.
        assertEquals("success: 保存成功。", lastNote(list));
        assertTrue(((FormView) rule).isClosed());
    }

    @Test
    void j27SaveChecksFieldsRecordAndParameters() {
        // Each case holds a scene, the param text and the expected tip. 0.125 fails for having
        // three decimals. 0 and 1.01 fail because they lie outside the 0–1 range. baseCount 2.5
        // and 0 fail because it must be a positive integer, and overtimeDuration 10.5 fails for
        // the same reason. A rate of 0.05 passes because it has two decimals.
        String[][] cases = {
            {"failureRate", "", "失败率过高规则参数集不能为空。"},
            {"failureRate", "abc", "无法解析参数集，参数集必须为JSON格式。"},
            {"failureRate", "{\"failureRate\":\"0.5\"}", "失败率过高规则参数集中failureRate、baseCount不能为空。"},
            {"failureRate", "{\"failureRate\":\"0.125\",\"baseCount\":\"5\"}", "失败率过高规则参数集中failureRate必须为0-1之间小数点后不超过两位的小数。"},
            {"failureRate", "{\"failureRate\":\"0\",\"baseCount\":\"5\"}", "失败率过高规则参数集中failureRate必须为0-1之间小数点后不超过两位的小数。"},
            {"failureRate", "{\"failureRate\":\"0.25\",\"baseCount\":\"2.5\"}", "参数集中的baseCount必须为大于0的正整数。"},
            {"overtime", "", "执行超时规则参数集不能为空。"},
            {"overtime", "{\"overtimeDuration\":\"30\",\"baseCount\":\"5\"}", "执行超时规则参数集中overtimeDuration、overtimeRate和baseCount不能为空。"},
            {"overtime", "{\"overtimeDuration\":\"10.5\",\"overtimeRate\":\"0.5\",\"baseCount\":\"5\"}", "执行超时规则参数集中overtimeDuration必须为大于0的正整数。"},
            {"overtime", "{\"overtimeDuration\":\"30\",\"overtimeRate\":\"1.01\",\"baseCount\":\"5\"}", "执行超时规则参数集中overtimeRate必须为0-1之间小数点后不超过两位的小数。"},
            {"overtime", "{\"overtimeDuration\":\"30\",\"overtimeRate\":\"0.05\",\"baseCount\":\"0\"}", "参数集中的baseCount必须为大于0的正整数。"}};
        // All cases run on rule 1002 with the scene switched per case, so the scene field, not the
        // stored rule, picks which parameter checks apply.
        IFormView rule = Host.open("evt_regulation", 1002L);
        for (String[] c : cases) {
            Host.set(rule, "scene", c[0]);
            Host.set(rule, "param", c[1]);
            Host.item(rule, "bar_save");
            // The param text is the assertion message, so a failing case names its own input.
            assertEquals("tip: " + c[2], lastNote(rule), c[1]);
        }
        Host.set(rule, "name", "");
        Host.item(rule, "bar_save");
        assertEquals("tip: 请录入必录字段。", lastNote(rule));
        // A blank name gives the required-field tip. The still-null fparam shows that none of the
        // refused saves above stored anything.
        assertNull(Db.rows("select fparam from t_evt_regulation where fid = 1002").get(0).get("fparam"), "nothing stored");
        Host.set(rule, "name", "r2");
        Host.set(rule, "param", "{\"overtimeDuration\":\"30\",\"overtimeRate\":\"0.05\",\"baseCount\":\"20\"}");
        Host.set(rule, "dealoption", "toDeadLetter");
        Host.item(rule, "bar_save");
        // 20 runs, a duration of 30 and a rate of 0.05 become 5%. toDeadLetter shows as its code
        // alone, unlike suspendSub, which also got a label.
        assertEquals("订阅最近20次执行中执行时长超过30的比例达到5%时，处理方式：toDeadLetter。",
                Db.rows("select fexplain from t_evt_regulation_l where fid = 1002").get(0).get("fexplain"));
        // A new form with every required field filled is still refused with a tip saying rules can
        // only be modified, and the table keeps its three rows.
        IFormView fresh = Host.open("evt_regulation");
        for (String f : new String[] {"number", "name", "triggertime", "scene", "errorlevel", "dealoption"}) Host.set(fresh, f, "x");
        Host.item(fresh, "bar_save");
        assertEquals("tip: 事件中心执行规则仅支持修改。", lastNote(fresh));
        assertEquals(3, Db.rows("select fid from t_evt_regulation").size());
    }

    @Test
    void j28FailfastRuleSavesTipsParentAndCloses() {
        ListView list = Host.list("evt_regulation");
        // Row 2 is the fail-fast rule, and the list opens it in evt_rule_failfast rather than
        // evt_regulation.
        Host.link(list, 2, "number");
        IFormView ff = Host.current();
        assertEquals("evt_rule_failfast", ff.getFormShowParameter().getFormId());
        Host.set(ff, "dealoption", "suspendSub");
        Host.item(ff, "bar_save");
        assertEquals("suspendSub", Db.rows("select fdealoption from t_evt_regulation where fid = 2295845716523746304").get(0).get("fdealoption"));
        // As with the ordinary rule form, the success tip goes to the list and the fail-fast form
        // closes itself.
        assertEquals("success: 保存成功。", lastNote(list));
        assertTrue(((FormView) ff).isClosed());
    }

    @Test
    void j29EnableDisableSetStatusAndRefresh() {
        ListView list = Host.list("evt_regulation");
        // With no row selected, enable only adds the select-data tip.
        Host.item(list, "barenable");
        assertEquals("tip: 请选择要执行的数据。", lastNote(list));
        // Disabling rows 0 and 1 sets 1001 and 1002 to "0" and leaves the fail-fast rule at "1".
        // The list is reformatted from the new status and its selection is cleared.
        Host.select(list, 0, 1);
        Host.item(list, "bardisable");
        assertEquals("success: 禁用成功。", lastNote(list));
        assertEquals(List.of("0", "0", "1"), Db.rows("select fstatus from t_evt_regulation order by fid").stream().map(r -> r.get("fstatus")).toList());
        assertEquals("0", list.formatted.get(0).get("status"), "refreshed");
        assertTrue(list.getSelectedRows().isEmpty());
        // Enabling only row 1 flips 1002 back to "1"; 1001 stays disabled.
        Host.select(list, 1);
        Host.item(list, "barenable");
        assertEquals("success: 启用成功。", lastNote(list));
        assertEquals(List.of("0", "1", "1"), Db.rows("select fstatus from t_evt_regulation order by fid").stream().map(r -> r.get("fstatus")).toList());
        Host.link(list, 0, "number");
        assertEquals("evt_regulation", Host.current().getFormShowParameter().getFormId());
        assertFalse(((FormView) Host.current()).visible.containsKey("advconbaritemap"));
    }
}
