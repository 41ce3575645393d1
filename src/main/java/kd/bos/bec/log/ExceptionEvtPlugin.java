/*
 * Fills the display fields of an event exception form after its data is bound, copying stored
 * values into the fields that show them. If the stored stack message is a JSON object keyed by
 * language, the exception message is replaced with the entry for the current request language. It
 * then looks up the subscription and event names through the ORM and clears the model's changed
 * flag, so these writes are not counted as edits.
 */
package kd.bos.bec.log;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bec.util.PluginUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;

/**
 * @Description 事件异常处理界面
 */
public class ExceptionEvtPlugin extends AbstractFormPlugin {

    private static Log log = LogFactory.getLog(EventJobPlugin.class);
    private final static String NAME = "name";
    private final static String EVTNAME = "evtname";
    private final static String EVTSUBSCRIPTIONNAME = "evtsubscriptionname";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getModel().setValue("errortypedisplay", this.getModel().getValue("errortype"));
        this.getModel().setValue("handlertype_show", this.getModel().getValue("jobhandlertype"));
        this.getModel().setValue("errid", this.getModel().getValue("id"));
        this.getModel().setValue("proinstanceidshow", this.getModel().getValue("processinstanceid"));
        this.getModel().setValue("executionidshow", this.getModel().getValue("executionid"));
        this.getModel().setValue("procedefidshow", this.getModel().getValue("processdefinitionid"));
        try {
            // The language's string form is the key looked up in the parsed JSON map.
            String lang = RequestContext.get().getLang().toString();
            String message = (String) this.getModel().getValue("exceptionstackmessage");
            if (message == null) {
                return;
            }
            // Only brace-framed text is parsed; plain stack text leaves the exception message as
            // stored.
            if (!message.startsWith("{") || !message.endsWith("}")) {
                return;
            }
            Map<String, String> logMap = SerializationUtils.fromJsonString(message, Map.class);
            if (logMap != null && logMap.containsKey(lang)) {
                String fcontent = logMap.get(lang);
                if (!PluginUtil.isEmpty(fcontent)) {
                    // When the marker is present it is removed, and the template is filled with
                    // the stripped text first and the current exception message second, so the
                    // stored message appears as the details.
                    if(fcontent.contains("Evt_Log_Cause_Real_Cause")) {
                        fcontent = fcontent.replace("Evt_Log_Cause_Real_Cause","");
                        fcontent = String.format(ResManager.loadKDString("%1$s详细信息：%2$s", "ExceptionEvtPlugin_0", "bos-bec-formplugin", new Object[0]),fcontent, this.getModel().getValue("exceptionmessage"));
                    }
                    this.getModel().setValue("exceptionmessage", fcontent);
                }
            }
        } catch (Throwable throwable) {
            log.warn("DeadletterLog Json is faile : message :" + WfUtils.getExceptionStacktrace(throwable));
        } finally {
            // The names are set whether or not the message was JSON.
            setEvtAndSubscriptionName();
            // This comes last so that every setValue call above, including those for the names,
            // leaves the model unchanged.
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * The subscription id is read from the executionId field. The subscription query loads all
     * languages and returns the subscription name and its event name; the locale value of each is
     * written to the form.
     */
    private void setEvtAndSubscriptionName() {
        Long subscriptionId = (Long) this.getModel().getValue("executionId");
        ORM orm = ORM.create();
        orm.hint().setLoadMultiLang(true);
        // This stays true unless the subscription supplied a non-null event name, and it gates the
        // evt_event lookup below.
        boolean evtNameEmpty = true;
        if (subscriptionId != null) {
            DynamicObject subscriptionDyn = orm.queryOne("evt_subscription", "id,name,event.name",
                    new QFilter[]{new QFilter("id", "=", subscriptionId)});
            if (subscriptionDyn != null) {
                ILocaleString subscriptionName = subscriptionDyn.getLocaleString(NAME);
                if (subscriptionName != null) {
                    this.getModel().setValue(EVTSUBSCRIPTIONNAME, subscriptionName.getLocaleValue());
                }
                ILocaleString evtName = subscriptionDyn.getLocaleString("event.name");
                if (evtName != null) {
                    evtNameEmpty = false;
                    this.getModel().setValue(EVTNAME, evtName.getLocaleValue());
                }
            }
        }
        Long evtId = (Long) this.getModel().getValue("processInstanceId");
        // The event's own record, found by the processInstanceId value, is queried only when the
        // subscription gave no event name.
        if (evtId != null && evtNameEmpty) {
            DynamicObject evtDyn = orm.queryOne("evt_event", "id,name",
                    new QFilter[]{new QFilter("id", "=", evtId)});
            if (evtDyn != null) {
                ILocaleString evtName = evtDyn.getLocaleString(NAME);
                if (evtName != null) {
                    this.getModel().setValue(EVTNAME, evtName.getLocaleValue());
                }
            }
        }
    }
}
