/*
 * Drives the subscription form: opening existing records, filling event and service, and answering
 * its dialogs. DATA supplies events of each type and services whose fconfig points at a config
 * form. When a record opens, the form caches event and service names, decides which buttons and
 * panels show, and embeds the service's config page as a child. The static helpers reach that
 * child and read notes; SubscriptionSaveJobsTest reuses them together with DATA.
 */
package kd.bos.bec.subscription.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import kd.bos.bec.util.PluginUtil;
import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J11 to J13: the subscription form opened, filled and its dialogs answered, through BusinessSubscriptionModelPlugin. */
class SubscriptionFormJobsTest {
    /** Events (1 bound to the entity bd_material), services with their config pages, subscriptions 201 (preset, modified), 202 (preset only) to 206, users. */
    static final String DATA = "insert into t_meta_entitydesign (fid, fnumber, fname) values ('E1', 'bd_material', 'Material'), ('E2', 'bd_customer', 'Customer');"
            + "insert into t_evt_event (fid, fnumber, fnumberview, fname, ftype, fentity, fopernumber) values (1, 'bd_material.audit', 'mat.audit', 'Audited', 'cosmic', 'E1', 'audit'),"
            + " (2, 'wf.AfterCreateMessageEvent', 'wf.msg', 'Msg', 'custom', null, ''), (3, 'plain', 'plain', 'Plain', 'custom', null, '');"
            + "insert into t_meta_formdesign (fid, fnumber) values ('F1', 'evt_automsg'), ('F2', 'evt_executeoperation'), ('F3', 'evt_executeplugin'),"
            + " ('F4', 'evt_microservice'), ('F5', 'evt_triggerhttp'), ('F6', 'evt_operateparamsconfig');"
            + "insert into t_evt_service (fid, fnumber, fname, fconfig) values (101, 'sendMsg', 'Send', 'F1'), (102, 'executeOperation', 'Op', 'F2'),"
            + " (103, 'executePlugin', 'Plugin', 'F3'), (104, 'microService', 'Micro', 'F4'), (105, 'triggerHttpService', 'Http', 'F5'), (106, 'other', 'Other', 'F6'), (107, 'bare', 'Bare', null);"
            + "insert into t_evt_subscription (fid, fnumber, fname, fevent, fservice, feventnumber, fserviceconfig, fispreinsdata, fismodified) values"
            + " (201, 'mat.audit.executePlugin', 'a', 1, 103, 'bd_material.audit', '{\"class\":\"a.B\"}', true, true), (202, 'plain.other', 'b', 3, 106, 'plain', '', true, false),"
            + " (203, 'plain.sendMsg', 'c', 3, 101, 'plain', '{\"content\":\"{\\\"title\\\":\\\"T\\\"}\",\"receiver\":\"Ann\",\"receivervalue\":\"[{\\\"selectedType\\\":\\\"person\\\",\\\"value\\\":\\\"7\\\"}]\"}', false, false),"
            + " (206, 'plain.http', 'd', 3, 105, 'plain', '', false, false);"
            + "insert into t_sec_user (fid, fnumber, fname, fenable, fisforbidden) values (7, 'ann', 'Ann', false, false), (8, 'bob', 'Bob', true, false), (9, 'cid', 'Cid', true, true)";

    @BeforeEach
    void data() throws Exception {
        Host.reset();
        Host.sql(DATA);
    }

    /**
     * The form stores the embedded config page's page id under inContainerPageId, and this helper
     * resolves that id to its view.
     */
    static FormView child(IFormView v) { return (FormView) Host.view(v.getPageCache().get("inContainerPageId")); }

    static String notes(IFormView v) { return ((FormView) v).notes.toString(); }

    /**
     * Returns the visibility flags in the order the keys are given; a key never set shows as null.
     */
    static String vis(FormView v, String... keys) { return Arrays.stream(keys).map(v.visible::get).collect(Collectors.toList()).toString(); }

    @Test
    void openingASubscriptionCachesNamesShowsPanelsAndEmbedsItsConfigPage() {
        FormView v = (FormView) Host.open("evt_subscription", 201L);
        // The page cache holds the event's and the service's number and name, all looked up from
        // the record's fevent and fservice.
        assertEquals("bd_material.audit Audited executePlugin Plugin", String.join(" ", v.getPageCache().get("eventnumber"),
                v.getPageCache().get("eventName"), v.getPageCache().get("servicenumber"), v.getPageCache().get("servicename")));
        // Record 201 is preset and modified. Save, connect and the serviceconfig field are hidden,
        // and panels ap2, ap5 and ap6 are shown.
        assertEquals("[false, false, false, true, true, true]", vis(v, "btnsave", "connect", "serviceconfig", "flexpanelap2", "flexpanelap5", "flexpanelap6"));
        FormView c = child(v);
        assertEquals("evt_in_executeplugin", c.getFormId());
        assertEquals("flexpanelap6", c.getFormShowParameter().getOpenStyle().getTargetKey());
        // The child receives the event number and type, the entity id and number (taken from the
        // event's fentity), and the stored config text. It receives ispreset as false here,
        // although the record is preset.
        assertEquals("[bd_material.audit, cosmic, E1, bd_material, {\"class\":\"a.B\"}, false]", List.of("eventnumber", "type", "entity", "entityNumber", "config", "ispreset")
                .stream().map(k -> c.getFormShowParameter().getCustomParam(k)).collect(Collectors.toList()).toString());
        Host.set(v, "condition", "x");
        Host.close(v);
        // The change to condition does not trigger an unsaved-changes close, as this record is
        // preset and modified.
        assertTrue(Host.log.contains("close evt_subscription"), "a preset, modified record closes unchanged: " + Host.log);

        v = (FormView) Host.open("evt_subscription", 206L);
        // Service 105 embeds evt_triggerhttp and shows the connect button.
        assertEquals("evt_triggerhttp " + true, child(v).getFormId() + " " + v.visible.get("connect"));
        v = (FormView) Host.open("evt_subscription", 203L);
        // Service 101 embeds evt_automsg but hides split panel ap5.
        assertEquals("evt_automsg " + false, child(v).getFormId() + " " + v.visible.get("flexpanelap5"), "no split panel for sendMsg");
        v = (FormView) Host.open("evt_subscription", 202L);
        // Service 106 uses evt_operateparamsconfig. It is edited through the visible serviceconfig
        // field instead of being embedded in ap6, so no child page id is cached.
        assertEquals("[true, false, true]", vis(v, "serviceconfig", "flexpanelap6", "btnsave"), "save stays for a preset record not modified");
        assertFalse(PluginUtil.judgePassoperparam("no.such"), "an unknown event passes no operation parameters");
        assertNull(v.getPageCache().get("inContainerPageId"));
        Host.set(v, "condition", "x");
        Host.close(v);
        // Record 202 is preset but not modified, so an edit makes the close report unsaved
        // changes.
        assertTrue(Host.log.contains("close evt_subscription (unsaved changes)"), Host.log.toString());
    }

    @Test
    void eventThenServiceNamesTheSubscriptionAndResetsItsFields() {
        IFormView v = Host.open("evt_subscription");
        // Opening the service picker before an event is chosen gives a tip and no picker.
        assertNull(Host.f7(v, "service"));
        assertTrue(notes(v).contains("请先选取事件。"));
        Host.set(v, "event", 2);
        ListView picker = (ListView) Host.f7(v, "service");
        // Event 2's number is wf.AfterCreateMessageEvent. Its picker leaves out sendMsg and
        // triggerHttpService, so 5 of the 7 services are offered.
        assertFalse(picker.formatted.stream().anyMatch(r -> r.get("number").equals("sendMsg") || r.get("number").equals("triggerHttpService")));
        assertEquals(5, picker.rows.size());
        Host.close(picker);
        Host.set(v, "event", 1);
        picker = (ListView) Host.f7(v, "service");
        // Event 1 gets 6 services, leaving out only triggerHttpService.
        assertEquals(6, picker.rows.size(), "only triggerHttpService is left out for other events");
        Host.selectPk(picker, 103L);
        Host.close(picker);
        // The number joins the event's number view and the service number with a dot ("mat.audit"
        // + "." + "executePlugin"). The name joins event name and service name in the same way.
        assertEquals("mat.audit.executePlugin", v.getModel().getValue("number"));
        assertEquals("Audited.Plugin", v.getModel().getValue("name").toString());
        Host.set(v, "condition", "c");
        Host.set(v, "notifytext", "n");
        Host.set(v, "serviceconfig", "{}");
        // Changing the event empties all six condition, notify and config fields. It renumbers the
        // subscription with the new event's number view and the service kept.
        Host.set(v, "event", 3);
        for (String f : new String[] {"condition", "realcondition", "notifytext", "errornotify", "serviceconfig", "eventsplitconfig"})
            assertEquals("", v.getModel().getValue(f), f);
        assertEquals("plain.executePlugin", v.getModel().getValue("number"));
        Host.set(v, "event", null);
        // Clearing the event leaves the embedded page with no event, so the loading mask is
        // dropped.
        assertFalse(((FormView) v).loading, "no event for the config page: the loading mask goes again");
        Host.set(v, "service", 107);
        assertEquals(false, ((FormView) v).visible.get("flexpanelap2"), "a service without a config page");
    }

    @Test
    void dialogsOpenWithTheirParametersAndAnswerBack() {
        IFormView v = Host.open("evt_subscription");
        Host.click(v, "condition");
        // Opening the condition dialog without an event gives a tip.
        assertTrue(notes(v).contains("请先选中要订阅的事件。"));
        Host.set(v, "event", 1);
        Host.set(v, "service", 106);
        // Each row gives the field clicked, the dialog form expected, a key set in the dialog, and
        // the value set. The dialog's answer is checked on the subscription after the loop.
        Object[][] dialogs = {{"serviceconfig", "evt_operateparamsconfig", "params", "{\"k\":1}"}, {"condition", "wf_conditionrule_update", "expression", "qty > 1"},
                {"executor", "evt_participantplugin", "receiver", "Bob"}, {"eventsplitconfig", "evt_splitconfig", "splitsize", "10"}};
        // The split flag is set before the loop, as the last row opens the split-config dialog.
        Host.set(v, "ifsplitevent", true);
        for (Object[] d : dialogs) {
            Host.click(v, (String) d[0]);
            IFormView dlg = Host.current();
            assertEquals(d[1], dlg.getFormShowParameter().getFormId());
            assertEquals("bd_material.audit", dlg.getFormShowParameter().getCustomParam("eventnumber"));
            Host.set(dlg, (String) d[2], d[3]);
            if (d[1].equals("evt_participantplugin")) Host.set(dlg, "receivervalue", "[{\"selectedType\":\"person\",\"value\":\"8\"}]");
            Host.close(dlg);
        }
        // The dialog's params value is stored as a JSON string under "params", so it is escaped
        // inside the outer object.
        assertEquals("{\"params\":\"{\\\"k\\\":1}\"}", v.getModel().getValue("serviceconfig"));
        assertEquals("qty > 1", v.getModel().getValue("condition"));
        // condition keeps the plain expression, while realcondition keeps it wrapped as
        // {"expression": ...}.
        assertEquals("{\"expression\":\"qty > 1\"}", v.getModel().getValue("realcondition"));
        assertEquals("Bob", v.getModel().getValue("executor"));
        // The participant dialog's receiver fills executor, and its receivervalue fills
        // executorvalue unchanged.
        assertEquals("[{\"selectedType\":\"person\",\"value\":\"8\"}]", v.getModel().getValue("executorvalue"));
        assertEquals("{\"splitsize\":\"10\"}", v.getModel().getValue("eventsplitconfig"));

        Host.click(v, "notifytext");
        IFormView msg = Host.current();
        assertEquals("evt_automsg", msg.getFormShowParameter().getFormId());
        // The notify dialog is the same evt_automsg page, opened with notify set to true.
        assertEquals(true, msg.getFormShowParameter().getCustomParam("notify"));
        Host.set(msg, "content", "{\"title\":\"Fail\"}");
        Host.set(msg, "receiver", "Ann");
        Host.click(msg, "btnok");
        assertEquals("Ann", v.getModel().getValue("notifytext"));
        // OK on the notify dialog copies the receiver into notifytext. It stores the dialog's
        // content in errornotify as an escaped JSON string.
        assertTrue(((String) v.getModel().getValue("errornotify")).contains("\"content\":\"{\\\"title\\\":\\\"Fail\\\"}\""));
    }
}
