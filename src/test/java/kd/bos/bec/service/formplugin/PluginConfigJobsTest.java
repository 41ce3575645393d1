/*
 * Tests evt_pluginconfig, which edits a plugin class, its app and appid, and operation parameters.
 * It is opened through PluginUtil into a container, as a child of several parent forms, and as
 * evt_in_executeplugin embedded in an executePlugin subscription. The config JSON is parsed into
 * fields, and the app base data resolves appid. operateparamsconf is edited in a child form, and
 * both the confirm call and the OK button produce the same config JSON for the caller. The parent
 * form decides the class tip and which fields are visible.
 */
package kd.bos.bec.service.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bec.util.PluginUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.Tips;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;

/** J17 the plugin dialog under its parents and through PluginUtil; J18 the plugin page embedded in the subscription. */
class PluginConfigJobsTest {
    /**
     * operateparamsconf is JSON held as a string inside the JSON, which the form shows unwrapped
     * as {"k":1}.
     */
    static final String CONF = "{\"appid\":\"demo\",\"class\":\"a.B\",\"operateparamsconf\":\"{\\\"k\\\":1}\"}";

    @BeforeEach
    void data() throws Exception {
        Host.reset();
        // App A1 has number demo and A2 has number hr; the app field and appid are kept in step
        // through these rows.
        Host.sql("insert into t_meta_bizapp (fid, fnumber, fname) values ('A1', 'demo', '演示'), ('A2', 'hr', '人力')");
    }

    /**
     * Base-data fields hold a DynamicObject, so their primary key is compared (for example A1);
     * any other value is returned as is.
     */
    private static Object v(IFormView v, String f) {
        Object x = v.getModel().getValue(f);
        return x instanceof DynamicObject ? ((DynamicObject) x).getPkValue() : x;
    }

    @Test
    void pluginDialogEditsAndReturnsTheConfig() {
        IFormView parent = Host.open("evt_executeplugin");
        Object[] got = new Object[1];
        // The caller records the action id and return data it receives in closedCallBack, so the
        // final assertion sees what reached it.
        AbstractFormPlugin caller = new AbstractFormPlugin() {
            @Override
            public void closedCallBack(ClosedCallBackEvent e) { got[0] = e.getActionId() + " " + e.getReturnData(); }
        };
        caller.setView(parent);
        // Opens the dialog inside pluginpanel with type cosmic. The returned page id is used both
        // to find the view and later to call its confirm method.
        String pageId = PluginUtil.openExtItfInContainer(parent, caller, "pluginpanel", CONF, "cosmic", true);
        FormView dlg = (FormView) parent.getView(pageId);
        assertEquals(ShowType.InContainer + " pluginpanel", dlg.getFormShowParameter().getOpenStyle().getShowType() + " " + dlg.getFormShowParameter().getOpenStyle().getTargetKey());
        assertEquals("a.B demo A1 {\"k\":1}", v(dlg, "class") + " " + v(dlg, "appid") + " " + v(dlg, "app") + " " + v(dlg, "operateparamsconf"));
        assertEquals(false, dlg.visible.get("flexpanelap1"));
        // The class tip's link is the bec.doc.base system property, or the same default used here
        // when it is unset, followed by /bec/handleEvent.
        assertTrue(dlg.metadata.get("class").toString().contains("code=" + System.getProperty("bec.doc.base", "http://localhost:8080/doc") + "/bec/handleEvent"));

        Host.set(dlg, "app", "A2");
        assertEquals("hr", v(dlg, "appid"));
        Host.set(dlg, "app", null);
        // Choosing A2 sets appid to hr, and clearing app sets appid to an empty string, not null;
        // A1 is then restored for the confirm step.
        assertEquals("", v(dlg, "appid"));
        Host.set(dlg, "app", "A1");

        Host.click(dlg, "operateparamsconf");
        IFormView op = Host.current();
        // The current operateparamsconf and the type given to openExtItfInContainer are passed to
        // evt_operateparamsconfig.
        assertEquals("evt_operateparamsconfig {\"k\":1} cosmic", op.getFormShowParameter().getFormId() + " "
                + op.getFormShowParameter().getCustomParam("operateparamsconf") + " " + op.getFormShowParameter().getCustomParam("type"));
        op.returnDataToParent("{\"x\":2}");
        Host.close(op);
        Host.click(dlg, "operateparamsconf");
        Host.current().returnDataToParent("empty");
        Host.close(Host.current());
        // The second round returns "empty", and the field keeps {"x":2}, so that answer leaves the
        // value unchanged.
        assertEquals("{\"x\":2}", v(dlg, "operateparamsconf"));

        // The confirm call builds the config JSON without closing the dialog. btnok then closes it
        // and hands the same JSON to the caller under the action id externalInterface.
        String json = PluginUtil.invokeConfirmMethod(parent, pageId);
        assertEquals(JSON.parse("{\"class\":\"a.B\",\"appid\":\"demo\",\"operateparamsconf\":\"{\\\"x\\\":2}\"}"), JSON.parse(json));
        Host.click(dlg, "btnok");
        assertTrue(dlg.isClosed());
        assertEquals("externalInterface " + json, got[0]);
    }

    @Test
    void pluginDialogTipsPerParentAndConfigForms() {
        FormView d = (FormView) Host.child(Host.open("evt_participantplugin"), "evt_pluginconfig", Map.of("ispreset", "false", "class", "a.B"));
        assertEquals(false, d.visible.get("btnok"));
        assertEquals(false, d.visible.get("operateparamsconf"));
        assertEquals("a.B|", v(d, "class") + "|" + v(d, "appid"));
        // Under evt_participantplugin, btnok and operateparamsconf are hidden, a bare class name
        // leaves appid empty, and the tip refers to calculateUserIds.
        assertTrue(d.metadata.get("class").toString().contains("calculateUserIds方法，详细"), d.metadata.toString());
        d = (FormView) Host.child(Host.open("evt_executeplugin"), "evt_pluginconfig", Map.of("class", "a.B", "passoperparam", true));
        // Under evt_executeplugin with passoperparam set, a plain class name still leaves
        // operateparamsconf empty.
        assertEquals("a.B|", v(d, "class") + "|" + v(d, "operateparamsconf"), "a plain class name passing operation parameters");

        d = (FormView) Host.child(Host.open("wf_expressionext_edit"), "evt_pluginconfig", Map.of());
        List<Tips> tips = ((TextEdit) d.getControl("class")).getTips();
        assertTrue(tips.get(0).getContent().toString().contains("IExtExpressionParse接口的parseExpression方法"));
        // Under wf_expressionext_edit with no params, the tip refers to IExtExpressionParse, and
        // its link code ends with /wf/parseExpression.
        assertTrue(tips.get(0).getLinkData().get(0).get("code").toString().endsWith("/wf/parseExpression"));

        d = (FormView) Host.child(Host.open("bpm_billrelationtype"), "evt_pluginconfig", Map.of("class", "{\"appid\":}"));
        assertTrue(d.metadata.get("class").toString().contains("IRelationService接口，详细"));
        assertTrue(d.notes.get(0).startsWith("tip: 解析类解析错误，请重新设置解析类。原因："), d.notes.toString());
        // An unparsable class JSON adds the parse-error tip and leaves both class and appid empty.
        assertEquals("|", v(d, "class") + "|" + v(d, "appid"));
    }

    @Test
    void embeddedPluginPageShowsTheSubscriptionsConfig() throws Exception {
        // Service 22 embeds evt_executeplugin, and the event passes operation parameters. The
        // subscription config wraps CONF with type ks and scriptid 77.
        Host.sql("insert into t_meta_formdesign (fid, fnumber) values ('F2', 'evt_executeplugin');"
                + "insert into t_evt_service (fid, fnumber, fname, fconfig) values (22, 'executePlugin', '执行插件', 'F2');"
                + "insert into t_evt_event (fid, fnumber, fnumberview, fname, ftype, fpassoperparam) values (31, 'a.save', 'a.save', '保存', 'biz', true);"
                + "insert into t_evt_subscription (fid, fnumber, fevent, fservice, feventnumber, fserviceconfig) values (42, 'a.save.executePlugin', 31, 22, 'a.save', '"
                + JSON.toJSONString(Map.of("type", "ks", "value", CONF, "scriptid", "77")) + "')");
        Host.open("evt_subscription", 42L);
        FormView page = (FormView) Host.use("evt_in_executeplugin");
        // The embedded page is marked with InContainer "true", and it fills its fields from the
        // config's value, type and scriptid.
        assertEquals("true", page.getFormShowParameter().getCustomParam("InContainer"));
        assertEquals("a.B demo A1 ks 77 {\"k\":1}", v(page, "class") + " " + v(page, "appid") + " " + v(page, "app") + " "
                + v(page, "type") + " " + v(page, "scriptid") + " " + v(page, "operateparamsconf"));
        assertTrue(page.metadata.get("class").toString().contains("handleEvent方法，详细"));
        Host.click(page, "operateparamsconf");
        Host.current().returnDataToParent("{\"y\":3}");
        Host.close(Host.current());
        assertEquals("{\"y\":3}", v(page, "operateparamsconf"));

        Host.sql("update t_evt_event set fpassoperparam = false;"
                + "update t_evt_subscription set fserviceconfig = '{\"type\":\"plugin\",\"value\":\"a.Plain\"}'");
        // Once the event stops passing parameters and the config holds a plain plugin class,
        // reopening shows only the class and type, and operateparamsconf is empty and hidden.
        Host.open("evt_subscription", 42L);
        page = (FormView) Host.use("evt_in_executeplugin");
        assertEquals("a.Plain||plugin|", v(page, "class") + "|" + v(page, "appid") + "|" + v(page, "type") + "|" + v(page, "operateparamsconf"));
        assertFalse(page.visible.get("operateparamsconf"));
    }
}
