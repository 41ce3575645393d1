/*
 * Exercises the evt_automsg message form in two roles: embedded in a sendMsg subscription, where
 * it shows fserviceconfig, and as the failure-notice dialog, which edits ferrornotify. Clicks on
 * content, receiver and url open child forms, and the values those forms return on close are
 * written into the dialog. The dialog's OK writes the notice JSON back to the subscription's
 * errornotify and its receiver to notifytext. Other tests cover the refusals: empty content,
 * newshortMsg mixed with other channels or with links, and an event without an entity.
 */
package kd.bos.bec.service.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;

/** J16: the message dialog, embedded in the subscription of a sendMsg service and opened as its failure notice. */
class AutoMsgJobsTest {
    @BeforeEach
    void data() throws Exception {
        Host.reset();
        // Wechat is the only disabled channel and email the only rich-text one; service 21's
        // fconfig F1 points at evt_automsg, so that form is embedded in sendMsg subscriptions.
        // Subscription 43 is preset and modified, and its event 32 has no entity.
        Host.sql("insert into t_msg_channel (fid, fnumber, fname, fenable, frichtext) values (1, 'email', '邮件', true, true),"
                + " (2, 'sms', '短信', true, false), (3, 'sysnotice', '系统通知', true, false), (4, 'wechat', '微信', false, false), (5, 'newshortMsg', '新短信', true, false);"
                + "insert into t_meta_formdesign (fid, fnumber) values ('F1', 'evt_automsg');"
                + "insert into t_meta_entitydesign (fid, fnumber) values ('E1', 'demo_bill');"
                + "insert into t_evt_service (fid, fnumber, fname, fconfig, fenable) values (21, 'sendMsg', '发送消息', 'F1', true);"
                + "insert into t_evt_event (fid, fnumber, fnumberview, fname, ftype, fentity) values (31, 'demo_bill.save', 'demo_bill.save', '保存', 'cosmic', 'E1'),"
                + " (32, 'gone.save', 'gone.save', '无实体', 'cosmic', null);"
                + "insert into t_evt_subscription (fid, fnumber, fevent, fservice, feventnumber, fserviceconfig, ferrornotify, fispreinsdata, fismodified) values"
                + " (41, 'demo_bill.save.sendMsg', 31, 21, 'demo_bill.save', '{\"title\":\"T\",\"content\":\"C\",\"notifytype\":\"sms,email,wechat\",\"receiver\":\"张三\","
                + "\"receivervalue\":\"[1]\",\"url\":\"L\",\"batch\":true,\"signalemail\":true}', '{\"content\":\"失败了\",\"notifytype\":\"sms\",\"receiver\":\"李四\"}', false, false),"
                + " (43, 'gone.save.sendMsg', 32, 21, 'gone.save', '', '', true, true)");
    }

    @Test
    void messageDialogShowsTheConfigAndReturnsItsAnswers() {
        IFormView sub = Host.open("evt_subscription", 41L);
        FormView box = (FormView) Host.use("evt_automsg");
        assertEquals(ShowType.InContainer, box.getFormShowParameter().getOpenStyle().getShowType());
        // Only enabled channels are offered, and sysnotice is left out even though it is enabled.
        assertEquals("邮件=email 短信=sms 新短信=newshortMsg", ((ComboEdit) box.getControl("notifytype")).getComboItems().stream()
                .map(i -> i.getCaption() + "=" + i.getValue()).collect(Collectors.joining(" ")));
        assertEquals(JSON.parse("{\"title\":\"T\",\"content\":\"C\"}"), JSON.parse((String) box.getModel().getValue("sv_content")));
        // "sms,email,wechat" becomes ",email,sms,": wechat is dropped as it is no option, the rest
        // follow the combo's order, and the value is wrapped in commas.
        assertEquals(",email,sms,", box.getModel().getValue("notifytype"));
        assertEquals("张三 [1] L true", box.getModel().getValue("receiver") + " " + box.getModel().getValue("receivervalue") + " "
                + box.getModel().getValue("url") + " " + box.getModel().getValue("batch"));
        // The embedded box hides content and operatepanel and shows signalemail, which is set to
        // true in the stored config.
        assertEquals("{content=false, operatepanel=false, signalemail=true, btnok=true}", box.visible.toString());

        Host.click(sub, "notifytext");
        FormView dlg = (FormView) Host.current();
        assertEquals("失败通知", dlg.getFormShowParameter().getCaption());
        // The plain "content" text of errornotify is stored in content as a multilingual JSON
        // keyed by zh_CN, while sv_content keeps the plain form.
        assertEquals("{\"content\":{\"zh_CN\":\"失败了\"}} {\"content\":\"失败了\"} ,sms,", dlg.getModel().getValue("content") + " "
                + dlg.getModel().getValue("sv_content") + " " + dlg.getModel().getValue("notifytype"));
        // In the failure-notice role, flexpanelap and signalemail are hidden.
        assertEquals(false, dlg.visible.get("flexpanelap"));
        assertEquals(false, dlg.visible.get("signalemail"));

        // Clicking sv_content opens wf_msgcontent with FROM set to MSG. On close, title and
        // content are written back into content as JSON.
        Host.click(dlg, "sv_content");
        IFormView msg = Host.current();
        assertEquals("wf_msgcontent", msg.getFormShowParameter().getFormId());
        assertEquals("MSG", msg.getFormShowParameter().getCustomParam("FROM"));
        Host.set(msg, "title", "标题");
        Host.set(msg, "content", "正文 {billformUrl}");
        Host.close(msg);
        assertEquals(JSON.parse("{\"title\":\"标题\",\"content\":\"正文 {billformUrl}\"}"), JSON.parse((String) dlg.getModel().getValue("content")));

        // The participant form's receiver and receivervalue are copied into the dialog when it
        // closes.
        Host.click(dlg, "receiver");
        IFormView who = Host.current();
        assertEquals("evt_participantplugin", who.getFormShowParameter().getFormId());
        Host.set(who, "receiver", "王五");
        Host.set(who, "receivervalue", "[9]");
        Host.close(who);
        assertEquals("王五 [9]", dlg.getModel().getValue("receiver") + " " + dlg.getModel().getValue("receivervalue"));

        Host.click(dlg, "btnok");
        // This first OK, with {billformUrl} in the content and no url yet, only adds a tip about
        // the placeholder and leaves the dialog open.
        assertTrue(dlg.notes.get(0).contains("{billformUrl}才会生效"), dlg.notes.toString());
        Host.click(dlg, "url");
        IFormView link = Host.current();
        assertEquals("evt_billlink_config", link.getFormShowParameter().getFormId());
        // The link form returns link and json. Closing it fills url from link and urlvalue from
        // json serialized as text.
        link.returnDataToParent(JSON.parseObject("{\"link\":\"http://bill\",\"json\":{\"formId\":\"demo_bill\"}}"));
        Host.close(link);
        assertEquals("http://bill {\"formId\":\"demo_bill\"}", dlg.getModel().getValue("url") + " " + dlg.getModel().getValue("urlvalue"));

        Host.click(dlg, "btnok");
        assertTrue(dlg.isClosed());
        JSONObject sent = JSON.parseObject((String) sub.getModel().getValue("errornotify"));
        // signalemail comes back false because this dialog hides that field. The notifytext shown
        // on the subscription is the receiver name.
        assertEquals("王五 ,sms, http://bill false", sent.get("receiver") + " " + sent.get("notifytype") + " " + sent.get("url") + " " + sent.get("signalemail"));
        assertEquals("标题", JSON.parseObject(sent.getString("content")).get("title"));
        assertEquals("王五", sub.getModel().getValue("notifytext"));
    }

    @Test
    void messageDialogRefusals() {
        IFormView sub = Host.open("evt_subscription", 41L);
        Host.click(sub, "notifytext");
        FormView dlg = (FormView) Host.current();
        // "{}" has no content key, so btnok, sv_content and url each refuse with the same
        // empty-content tip, giving three notes.
        Host.set(dlg, "content", "{}");
        for (String key : new String[] {"btnok", "sv_content", "url"}) Host.click(dlg, key);
        assertEquals(3, dlg.notes.stream().filter(n -> n.equals("tip: 消息内容不能为空")).count());
        Host.set(dlg, "content", "{\"content\":\"C title\"}");
        Host.set(dlg, "notifytype", ",newshortMsg,sms,");
        Host.click(dlg, "sv_content");
        Host.click(dlg, "url");
        // newshortMsg combined with sms makes sv_content refuse with the single-channel tip and
        // url refuse with the no-bill-link tip. No child form opens.
        assertEquals("[tip: 新短信平台仅支持单一渠道发送消息。, tip: 新短信平台暂不支持发送单据链接。]", dlg.notes.subList(3, 5).toString());
        assertSame(dlg, Host.current());
        Host.set(dlg, "notifytype", ",newshortMsg,");
        Host.click(dlg, "sv_content");
        // With newshortMsg alone, the content editor becomes wf_smscontent.
        assertEquals("wf_smscontent", Host.current().getFormShowParameter().getFormId());
        Host.close(Host.current());
        Host.set(dlg, "notifytype", ",email,");
        Host.click(dlg, "sv_content");
        assertEquals("wf_emailcontent", Host.current().getFormShowParameter().getFormId());
        // For email, the current content text is passed to wf_emailcontent as emailContent, and
        // title is not passed.
        assertEquals("{\"emailContent\":\"C title\"}", Host.current().getFormShowParameter().getCustomParam("value"));
        Host.set(Host.current(), "emailContent", "E");
        Host.close(Host.current());
        // The email form's answer is stored as is, so sv_content holds emailContent and no title.
        assertEquals("{\"emailContent\":\"E\"}", dlg.getModel().getValue("sv_content"), "no title: none shown");

        FormView other = (FormView) Host.open("evt_subscription", 43L);
        Host.click(other, "notifytext");
        FormView preset = (FormView) Host.current();
        assertNotSame(dlg, preset);
        // Subscription 43 gets its own dialog, and because it is preset and modified its OK is
        // hidden.
        assertFalse(preset.visible.get("btnok"), "a preset and modified subscription cannot change its notice");
        Host.click(preset, "sv_content");
        // Event 32 has no entity, so sv_content is refused with a tip that lands on the
        // subscription view, not the dialog, and no editor opens.
        assertTrue(other.notes.contains("tip: 请先选中事件实体。"), other.notes.toString());
        assertSame(preset, Host.current());
    }
}
