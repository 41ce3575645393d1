/*
 * Drives the event subscription form. The user picks an event and a service, and the plugin
 * derives the subscription number and name from them. It shows the service's parameter page either
 * embedded in a container panel or as a modal dialog, and collects condition, executor,
 * failure-notification and split settings from dialogs whose close callbacks write back into the
 * model. Before save it validates the number, blocks duplicates and forbidden pairs, copies the
 * embedded page into the service config JSON, and may ask for confirmation before re-running save.
 * After save it warns about disabled users, and the page cache carries numbers, names and the
 * embedded page id between calls.
 */
package kd.bos.bec.subscription.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bec.engine.utils.StandardTips;
import kd.bos.bec.util.HttpClientUtil;
import kd.bos.bec.util.PluginUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.MessageChannelUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;

/**
 * One instance plays three roles: it is the form plugin for the subscription form, the before-F7
 * listener for the service field, and the receiver of the Yes/No confirm boxes raised during save.
 * State that must outlive a single event is kept in the page cache, not in fields, because only
 * constants are declared on the class.
 */
public class BusinessSubscriptionModelPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, IConfirmCallBack {
    private static Log logger = LogFactory.getLog(BusinessSubscriptionModelPlugin.class);
    private static final String SAVE = "save";
    /**
     * Callback id of the "same event already has this service" confirm box; confirmCallBack
     * matches on it to decide which flags to set before re-invoking save.
     */
    private static final String EXISTSUBSCRIPTIONCONFIRM = "existSubscriptionConfirm";
    /**
     * Serves twice: as the callback id of the data-version confirm box, and as a page-cache key
     * whose value "true" tells beforeDoOperation to skip that prompt on the re-invoked save.
     */
    private static final String SAVEDATAVERSIONCONFIRM = "saveDataVersionConfirm";
    public static final String SERVICEARGS_PARAMS = "params";
    public static final String ENTITYNUMBER_PARAMS = "entityNumber";
    public static final String SERVICECONFIG = "serviceconfig";
    public static final String SERVICE = "service";
    public static final String EVENT = "event";
    public static final String CONDITION = "condition";
    public static final String REALCONDITION = "realcondition";
    public static final String ENTITY = "entity";
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String EVENTNUMBER = "eventnumber";
    public static final String EVENTNAME = "eventName";
    public static final String SERVICENUMBER = "servicenumber";
    public static final String SERVICENAME = "servicename";
    public static final String FORMAT = "%s.%s";
    public static final String EVENTCONFIG = "EventConfig";
    public static final String CONFIG = "config";
    public static final String ERRORNOTIFY = "errornotify";
    public static final String EXECUTOR = "executor";
    public static final String EXECUTORVALUE = "executorvalue";
    public static final String EVENTTYPE = "type";
    public static final String EVENTTYPE_COSMIC = "cosmic";
    public static final String NOTIFYTEXT = "notifytext";
    public static final String RECEIVER = "receiver";
    public static final String ERRORSTRATEGY = "errorstrategy";
    public static final String EVT_SUBSCRIPTION = "evt_subscription";
    public static final String BTNSAVE = "btnsave";
    public static final String CANCEL = "cancel";
    public static final String ISMODIFIED = "ismodified";
    public static final String STATUS = "status";
    public static final String ISCONCURRENT = "isconcurrent";
    public static final String COPY = "_copy";
    /**
     * Page-cache key; when it holds "true", beforeDoOperation skips the duplicate event/service
     * prompt. confirmCallBack sets it only around its own synchronous save call and removes it
     * afterwards.
     */
    public static final String CONFIRMSAVE = "confirmSave";
    private static final String ISPRESET = "ispreset";
    /**
     * Workflow message events that must not be paired with the send-message service;
     * beforeF7Select hides that service for them and beforeDoOperation rejects the pair on save.
     */
    private static final List<String> MESSAGE_EVENTS = Arrays.asList("wf.AfterCreateMessageEvent",
            "wf.AfterChangeMessageStateEvent", "wf.AfterDeleteMessageEvent");
    /**
     * Despite the name, this is the number of the send-message service: checkService routes it to
     * checkSaveSendMessage, and showFlexpanelap5 hides the split/merge panel for it.
     */
    private static final String FILTER_EVENT = "sendMsg";
    private static final String PASSOPERPARAM = "passoperparam";


    public static final String EVT_EVENT = "evt_event";
    public static final String EVENTSPLITCONF = "eventsplitconfig";


    public static final String IFSPLITEVENT = "ifsplitevent";
    public static final String EXECUTIONSTRATEGY = "executionstrategy";
    public static final String IFMERGEEVENT = "ifmergeevent";


    public static final String CLASS = "class";
    public static final String APPID = "appid";
    public static final String SCRIPTID = "scriptid";

    public static final String TYPE = "type";
    public static final String VALUE = "value";

    public static final String OPERATEPARAMSCONF = "operateparamsconf";

    //customsend
    public static final String CONTENT = "content";
    public static final String NOTIFYTYPE = "notifytype";
    public static final String RECEIVERVALUE = "receivervalue";
    public static final String SHOWVALUE = "participant_showvalue";
    public static final String URL = "url";
    public static final String URLVALUE = "urlvalue";
    public static final String NOTIFY = "notify";
    public static final String BATCH = "batch";
    public static final String SIGNALEMAIL = "signalemail";

    //cache key
    public static final String CACHEKEY_SUBPAGEID = "subPageId";
    public static final String CACHEKEY_OPTYPE = "optype";

    //customoperation
    public static final String TARGETENTITY = "targetentity";
    public static final String OPERATION = "operation";
    public static final String OPERATIONNAME = "operationname";
    public static final String FILTERGRIDAP = "filtergridap";
    public static final String EVENTENTITY="evententity";

    //cosmicoperation
    public static final String ENTITYRANGE="entityrange";
    public static final String ENTITYRANGE_ANYENTITY="anyentity";
    public static final String RELATIONTYPE="relationtype";
    public static final String RELATIONTYPE_CUSTOMUP="customUp";
    public static final String RELATIONTYPE_CUSTOMDOWN="customDown";
    public static final String RELATIONDESC="relationdesc";
    public static final String SRCFIELD="srcfield";
    public static final String TARGETFIELD="targetfield";

    public static final String VAL="val";
    public static final String CLOUDNUMBER="cloudnumber";
    public static final String APPNUMBER="appnumber";
    public static final String PARAMS="params";
    public static final String MUST="must";
    public static final String CLOUD="cloud";
    public static final String METHODNAME="methodname";

    public static final String CONTROL_REQUESTTYPE="requesttype";
    public static final String CONTROL_URL="url";
    public static final String CONTROL_AUTHTYPE="authtype";
    public static final String CONTROL_AUTHCCONFIG="authcconfig";
    public static final String CONTROL_TOKENKEY="tokenkey";
    public static final String CONTROL_TOKENPOSITION="tokenposition";
    public static final String CONTROL_STATEPATH="statepath";
    public static final String CONTROL_SUCCESSCODE="successcode";


    public static final String ENTRY_HEAD="head";
    public static final String ENTRY_BODY="body";
    public static final String ENTRY_URL="urlentry";
    public static final String AUTHTYPE_NOAUTH="noAuth";


    public static final String CONTROL_HEADVALUE="headvalue";
    public static final String CONTROL_BODYVALUE="bodyvalue";
    public static final String CONTROL_URLVALUE="urlvalue";
    public static final String CONTROL_HEADTESTVALUE="headtestvalue";
    public static final String CONTROL_BODYTESTVALUE="bodytestvalue";
    public static final String CONTROL_URLTESTVALUE="urltestvalue";
    public static final String CONTROL_BTNCONNECT = "connect";

    public static final String CERTIFICATION="certification";
    public static final String CERTIFICATION_CIPHER="cipher";
    public static final String CERTIFICATION_CLIENT="client_credentials";
    public static final String TOKENURL="tokenurl";
    public static final String CLIENTID="clientid";
    public static final String CLIENTSECRET="clientsecret";
    public static final String TOKENPATH="tokenpath";

    public static final String TOKENKEY="tokenkey";
    public static final String HEAD="head";
    public static final String BODY="body";
    public static final String AUTHTYPE_AUTH="auth";

    /**
     * Service numbers whose parameter page is embedded in the container panel instead of opened as
     * a dialog. checkService harvests those same five numbers on save, and only triggerHttpService
     * also shows the connect (test call) button.
     */
    public static final String[] BECSERVICES = new String[]{FILTER_EVENT,"executeOperation","executePlugin","microService","triggerHttpService"};
    // 编码须以字母开头，由字母、数字、下划线或点组成
    public static final String PROCESS_NUMBER_REGULAR = "^[A-Za-z][A-Za-z0-9_.]*$";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        FormShowParameter showParameter = (FormShowParameter) e.getSource();
        showParameter.setCaption(ResManager.loadKDString("事件订阅", "BusinessSubscriptionModelPlugin_0", "bos-bec-formplugin"));
    }

    @Override
    public void registerListener(EventObject e) {
        //给F7控件添加过滤条件监听
        addClickListeners(new String[]{SERVICECONFIG, SERVICE, EVENT, CONDITION, NOTIFYTEXT, EXECUTOR,CANCEL,
                EVENTSPLITCONF,IFSPLITEVENT,IFMERGEEVENT,OPERATEPARAMSCONF,CONTROL_BTNCONNECT});
        BasedataEdit f7Edit = this.getView().getControl(SERVICE);
        f7Edit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e){
        // The connect button and the plain config text field start hidden; showServiceConfig turns
        // on whichever the selected service needs.
        this.getView().setVisible(false, new String[]{CONTROL_BTNCONNECT});
        this.getView().setVisible(false, new String[]{SERVICECONFIG});
        BaseShowParameter baseShowParameter = (BaseShowParameter)(this.getView().getFormShowParameter());
        // A custom param type of "copy" means the form was opened to duplicate the subscription
        // whose primary key arrives as "pkid". If that record cannot be loaded, nothing is copied
        // and the form stays empty.
        if("copy".equals(baseShowParameter.getCustomParam("type"))){
            DynamicObject dynamicObject= BusinessDataServiceHelper.loadSingle(baseShowParameter.getCustomParam("pkid"),EVT_SUBSCRIPTION);
            if (dynamicObject != null) {
                copyFromOldSubscription(dynamicObject);
                assignNumberFromOldSubscription(dynamicObject);
            }
        }else {
            //是空则有可能是第一次打开表单
            DynamicObject event = (DynamicObject)this.getModel().getValue(EVENT);
            if (event != null) {
                String eventNumber = event.getString(NUMBER);
                String eventName = event.getString(NAME);
                // propertyChanged reads these cached values to rebuild the number and name when
                // the service changes later. Without them the first service change on an existing
                // record would lose the event part.
                this.getPageCache().put(EVENTNUMBER, eventNumber);
                this.getPageCache().put(EVENTNAME, eventName);
            }

            DynamicObject service = (DynamicObject)this.getModel().getValue(SERVICE);
            if (service != null) {
                ILocaleString localeString = service.getLocaleString(NAME);
                // Prefers the localized name object's string form and falls back to the plain name
                // field when the service has no localized value.
                String serviceName = localeString == null ? service.getString(NAME) : localeString.toString();
                String serviceNumber = service.getString(NUMBER);
                this.getPageCache().put(SERVICENUMBER, serviceNumber);
                this.getPageCache().put(SERVICENAME, serviceName);
                this.setMustInput(service);
            }
            Object id = getPKID(this.getView());
            if (id != null) {
                // The save button is hidden exactly when PluginUtil.judgePreinsData reports true
                // for this record's id. New records (id null) keep the button visible.
                this.getView().setVisible(!PluginUtil.judgePreinsData(EVT_SUBSCRIPTION, Long.parseLong(String.valueOf(id))), new String[]{BTNSAVE});
            }
        }

        // Re-reads the service after either branch, so in copy mode the panels follow the service
        // that copyFromOldSubscription just wrote.
        DynamicObject service = (DynamicObject)this.getModel().getValue(SERVICE);
        showFlexpanelap5(service);
        if (service == null) {
            this.getView().setVisible(false, new String[]{"flexpanelap2"});
        } else {
            DynamicObject config = service.getDynamicObject(CONFIG);
            if (config == null) {
                this.getView().setVisible(false, new String[]{"flexpanelap2"});
                // A service without a config page has no parameters, so any stale config string is
                // cleared to keep it from being saved.
                this.getModel().setValue(SERVICECONFIG, "");
            } else {
                showFlexpanelap2(service, config);
            }
        }
    }

    /**
     * The loading mask is shown before the child page is built and hidden on both exits, including
     * the early return when no event is selected yet. That return matters because
     * showServiceConfig dereferences the event.
     */
    private void showFlexpanelap2(DynamicObject service, DynamicObject config) {
        this.getView().showLoading((String)null);
        this.getView().setVisible(true, new String[]{"flexpanelap2"});
        DynamicObject event = (DynamicObject)this.getModel().getValue(EVENT);
        if (event == null) {
            this.getView().hideLoading();
            return;
        }
        this.showServiceConfig(event, service, config);
        this.getView().hideLoading();
    }

    /**
     * The split/merge panel is shown for every service except send-message. When hidden, all four
     * related fields are blanked so values from an earlier service are not saved with a
     * send-message subscription.
     */
    private void showFlexpanelap5(DynamicObject service) {
        //默认显示；发送消息服务时隐藏
        boolean visible = true;
        if(service!=null&&FILTER_EVENT.equals(service.getString(NUMBER))){
            visible = false;
        }
        this.getView().setVisible(visible, "flexpanelap5");
        if(!visible){
            this.getModel().setValue(EVENTSPLITCONF,"");
            this.getModel().setValue(IFSPLITEVENT,null);
            this.getModel().setValue(IFMERGEEVENT,null);
            this.getModel().setValue(EXECUTIONSTRATEGY,"");
        }else{
            setFlexpanelap5Value();
        }

    }
    private void setFlexpanelap5Value(){
        // Derives both flags from the stored strategy code. "1" gives split true and merge false,
        // "2" gives split false and merge true, and any other value, including null, gives false
        // for both. The split config field is visible only for "1".
        String splitOrMerge = (String)this.getModel().getValue(EXECUTIONSTRATEGY);
        boolean ifSplitEvent = "1".equals(splitOrMerge);
        this.getView().setVisible(ifSplitEvent, EVENTSPLITCONF);
        this.setValue(IFSPLITEVENT,ifSplitEvent?"true":"false");
        boolean ifMergeEvent = "2".equals(splitOrMerge);
        this.setValue(IFMERGEEVENT,ifMergeEvent?"true":"false");
    }
    /**
     * Writes only non-null values. Callers here always pass "true" or "false", so every call
     * writes.
     */
    private void setValue(String key,Object value){
        if(value!=null) {
            this.getModel().setValue(key,value);
        }
    }
    /**
     * 根据服务类型设置执行参数必填
     *
     * @param service 服务类型
     */
    private void setMustInput(DynamicObject service) {

        if (service != null && service.get(CONFIG) != null) {
            FieldEdit control = this.getControl(SERVICECONFIG);
            control.setMustInput(Boolean.TRUE);
        } else {
            FieldEdit control = this.getControl(SERVICECONFIG);
            control.setMustInput(Boolean.FALSE);
        }

    }

    /**
     * 单据条打开页面
     *
     * @param event   事件类型
     * @param service 服务类型
     */
    private void showServiceConfig(DynamicObject event, DynamicObject service, DynamicObject config) {

        // 针对BEC相关服务类型，创建容器形式子页面
        boolean isBecService = false;
        boolean ifShowControlButton = false;
        // The match ignores case, so a service numbered "TRIGGERHTTPSERVICE" still counts as the
        // HTTP service and turns on the connect button.
        for (String servicenumber : BECSERVICES) {
            if (servicenumber.equalsIgnoreCase(service.getString(NUMBER))) {
                if("triggerHttpService".equalsIgnoreCase(servicenumber)){
                    ifShowControlButton = true;
                }
                isBecService = true;
                break;
            }
        }
        this.getView().setVisible(ifShowControlButton, new String[]{CONTROL_BTNCONNECT});

        if (!isBecService) {
            this.getView().setVisible(true, new String[]{SERVICECONFIG});
            // 显示普通表单，容器隐藏
            this.getView().setVisible(false, new String[]{"flexpanelap6"});

        } else {
            this.getView().setVisible(false, new String[]{SERVICECONFIG});
            // 显示容器，普通表单隐藏
            this.getView().setVisible(true, new String[]{"flexpanelap6"});

            FormShowParameter formShowParameter = new FormShowParameter();
            // The config page id evt_executeplugin is swapped for evt_in_executeplugin in embedded
            // mode; every other config page number is used as the form id unchanged.
            formShowParameter.setFormId("evt_executeplugin".equals(config.getString(NUMBER)) ? "evt_in_executeplugin" : config.getString(NUMBER));
            //数据载入
            String eventType = event.getString(TYPE);
            if (EVENTTYPE_COSMIC.equals(eventType)) {
                // A cosmic event whose entity has been deleted cannot supply entity parameters.
                // The method warns and returns without opening a child page.
                if (event.getDynamicObject(ENTITY) == null) {
                    this.getView().showTipNotification( ResManager.loadKDString("实体已不存在，请删除订阅。", "BusinessSubscriptionModelPlugin_14", "bos-bec-formplugin"), 3000);
                    return;
                }
                formShowParameter.setCustomParam(ENTITY, event.getDynamicObject(ENTITY).get("id"));
                formShowParameter.setCustomParam(ENTITYNUMBER_PARAMS, event.getDynamicObject(ENTITY).get(NUMBER));
            }
            //事件编码
            formShowParameter.setCustomParam(EVENTNUMBER, event.getString(NUMBER));
            //判断是否需要传入单据条参数变量
            if (PluginUtil.judgePassoperparam(event.getString(NUMBER))) {
                formShowParameter.setCustomParam(PASSOPERPARAM, true);
            }

            //事件类型
            formShowParameter.setCustomParam(EVENTTYPE, event.get(EVENTTYPE));
            //获取配置
            formShowParameter.setCustomParam(CONFIG, this.getModel().getValue(SERVICECONFIG));
            Object id = this.getPKID(this.getView());
            // When PluginUtil.judgePreinsData reports true for this record, the child page
            // receives ispreset "false". The same rule is repeated in every dialog opened below.
            if (id != null && PluginUtil.judgePreinsData(EVT_SUBSCRIPTION, Long.parseLong(String.valueOf(id)))) {
                formShowParameter.setCustomParam(ISPRESET, "false");
            }
            formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            formShowParameter.setCloseCallBack(new CloseCallBack("evt_automsg", "externalInterface"));

            formShowParameter.setCustomParam("InContainer", "true");
            formShowParameter.getOpenStyle().setTargetKey("flexpanelap6");
            // The child page id is cached under "inContainerPageId" so that tryTrigger and
            // getChildView can later find the embedded page and read its live model.
            getPageCache().put("inContainerPageId", formShowParameter.getPageId());
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * 点击服务执行参数文本框
     *
     * @param event 事件类型
     */
    private void clickServiceConfig(DynamicObject event) {
        // 点击想要执行的服务配置文本框
        DynamicObject service = (DynamicObject) this.getModel().getValue(SERVICE);
        if (service == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中要执行的服务。", "BusinessSubscriptionModelPlugin_2", "bos-bec-formplugin"), 3000);
        } else {
            DynamicObject config = service.getDynamicObject(CONFIG);
            if (config != null) {
                FormShowParameter formShowParameter = new FormShowParameter();
                // Unlike the embedded path, the config page number is used as the form id
                // directly, with no executeplugin mapping.
                formShowParameter.setFormId(config.getString(NUMBER));
                //数据载入
                String eventType = event.getString(TYPE);
                if (EVENTTYPE_COSMIC.equals(eventType)) {
                    if (event.getDynamicObject(ENTITY) == null) {
                        this.getView().showTipNotification( ResManager.loadKDString("实体已不存在，请删除订阅。", "BusinessSubscriptionModelPlugin_14", "bos-bec-formplugin"), 3000);
                        return;
                    }
                    formShowParameter.setCustomParam(ENTITY, event.getDynamicObject(ENTITY).get("id"));
                    formShowParameter.setCustomParam(ENTITYNUMBER_PARAMS, event.getDynamicObject(ENTITY).get(NUMBER));
                }
                //事件编码
                formShowParameter.setCustomParam(EVENTNUMBER, event.getString(NUMBER));
                //判断是否需要传入单据条参数变量
                if (PluginUtil.judgePassoperparam(event.getString(NUMBER))) {
                    formShowParameter.setCustomParam(PASSOPERPARAM, true);
                }
                //事件类型
                formShowParameter.setCustomParam(EVENTTYPE, event.get(EVENTTYPE));
                //获取配置
                formShowParameter.setCustomParam(CONFIG, this.getModel().getValue(SERVICECONFIG));
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                Object id = this.getPKID(this.getView());
                if (id != null && PluginUtil.judgePreinsData(EVT_SUBSCRIPTION, Long.parseLong(String.valueOf(id)))) {
                    formShowParameter.setCustomParam(ISPRESET, "false");
                }
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "configCloseCallBack"));
                this.getView().showForm(formShowParameter);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("未设置“服务配置页面”，请在“服务目录”中设置相关属性。", "BusinessSubscriptionModelPlugin_11", "bos-bec-formplugin"), 3000);
            }
        }
    }

    /**
     * Opens the condition rule editor and returns its page id. The current realcondition JSON is
     * passed in as the starting value, and the editor's result returns to closedCallBack under the
     * action id given by the caller; click passes CONDITION. The event is dereferenced without a
     * check, so callers must ensure one is selected; click does this.
     */
    private String openConditionalRule(IFormView conditionView, String conditionKey, String closeCallBackActionId) {
        String realCondition = (String) this.getModel().getValue(REALCONDITION);
        JSONObject exp_condition = null;
        // Parses and re-serialises the stored condition so the editor receives canonical JSON; an
        // empty condition is passed as null, which opens a blank editor.
        if (StringUtils.isNotEmpty(realCondition)) {
            exp_condition = SerializationUtils.fromJsonString(realCondition, JSONObject.class);
        }
        Map<String, Object> context = new HashMap<>();
        context.put("type", "exeConditionRule");
        context.put("model", new JSONObject());
        context.put("property", EVENTCONFIG); // 当前激活的条件属性名
        Map<String, Object> nodeProperties = new HashMap<>();
        nodeProperties.put("itemId", EVENTCONFIG);
        context.put("nodeProperties", nodeProperties);
        Map<String, Object> params = new HashMap<>();
        params.put("context", context);
        params.put(VALUE, exp_condition != null ? exp_condition.toJSONString() : null);
        String caption = ResManager.loadKDString("执行条件", "BusinessSubscriptionModelPlugin_5", "bos-bec-formplugin");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCloseCallBack(new CloseCallBack(this, closeCallBackActionId));
        showParameter.setFormId("wf_conditionrule_update");

        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(false);
        showParameter.setCaption(caption);
        showParameter.setCustomParams(params);
        showParameter.setCustomParam("openType", "subscription");
        DynamicObject event = (DynamicObject)this.getModel().getValue(EVENT);
        // The event's own id is what is passed under the "entityId" key; the entity number goes
        // separately, and only when the event has an entity.
        showParameter.setCustomParam("entityId", event.getString("id"));
        DynamicObject entity = event.getDynamicObject(ENTITY);
        if (entity != null) {
            showParameter.setCustomParam(ENTITYNUMBER_PARAMS, entity.getString(NUMBER));
        }


        showParameter.setCustomParam(EVENTNUMBER, event.getString(NUMBER));
        showParameter.setHasRight(true);
        conditionView.showForm(showParameter);
        return showParameter.getPageId();
    }

    /**
     * 点击失败通知文本框
     *
     * @param event 获取事件配置参数
     */
    private void clickNotifyText(DynamicObject event) {
        // 点击想要失败修改的失败通知
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("evt_automsg");

        showParameter.setCaption(ResManager.loadKDString("失败通知", "BusinessSubscriptionModelPlugin_3", "bos-bec-formplugin"));
        showParameter.setCustomParam(SERVICEARGS_PARAMS, this.getModel().getValue(SERVICECONFIG));
        DynamicObject entity = event.getDynamicObject(ENTITY);
        if (entity != null) {
            showParameter.setCustomParam(ENTITY, entity.get("id"));
            showParameter.setCustomParam(ENTITYNUMBER_PARAMS, entity.get(NUMBER));
        }

        showParameter.setCustomParam(EVENTNUMBER, event.getString(NUMBER));
        showParameter.setCustomParam(EVENTTYPE, event.get(EVENTTYPE));
        showParameter.setCustomParam(CONFIG, this.getModel().getValue(ERRORNOTIFY));
        //独立页面做特殊化处理
        showParameter.setCustomParam(NOTIFY, true);
        Object id = this.getPKID(this.getView());
        if (id != null && PluginUtil.judgePreinsData(EVT_SUBSCRIPTION, Long.parseLong(String.valueOf(id)))) {
            showParameter.setCustomParam(ISPRESET, "false");
        }
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        showParameter.setCloseCallBack(new CloseCallBack(this, "notifyCloseCallBack"));
        StyleCss style = new StyleCss();
        style.setWidth("610px");
        style.setHeight("260px");
        showParameter.getOpenStyle().setInlineStyleCss(style);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the executor picker with the current executorvalue JSON as the preselection. The
     * entity number is read through the "entity.number" property path of the event, and
     * participantCloseCallBack writes back both the display text and the value JSON.
     */
    private void clickExecutor(DynamicObject event) {
        // 设置服务执行人
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("evt_participantplugin");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        formShowParameter.setCloseCallBack(new CloseCallBack(this, "participantCloseCallBack"));
        formShowParameter.setCaption(ResManager.loadKDString("设置服务执行人", "BusinessSubscriptionModelPlugin_4", "bos-bec-formplugin"));
        formShowParameter.setCustomParam(EVENTNUMBER, event.getString(NUMBER));
        formShowParameter.setCustomParam(ENTITYNUMBER_PARAMS, event.getString("entity.number"));
        formShowParameter.setCustomParam(EVENTTYPE, event.getString(TYPE));
        formShowParameter.setCustomParam(RECEIVER, this.getModel().getValue(EXECUTORVALUE));
        Object id = this.getPKID(this.getView());
        if (id != null && PluginUtil.judgePreinsData(EVT_SUBSCRIPTION, Long.parseLong(String.valueOf(id)))) {
            formShowParameter.setCustomParam(ISPRESET, "false");
        }
        this.getView().showForm(formShowParameter);
    }

    /**
     * Opens the split settings dialog with the current split config JSON, but only after a service
     * is chosen. splitCloseCallBack replaces the whole config with whatever the dialog returns.
     */
    private void clickEventsplitconfig(DynamicObject event) {
        DynamicObject service = (DynamicObject) this.getModel().getValue(SERVICE);
        if (service == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中要执行的服务。", "BusinessSubscriptionModelPlugin_2", "bos-bec-formplugin"));
        } else {
            // 打开拆单设置
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("evt_splitconfig");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam(EVENTTYPE, event.get(EVENTTYPE));
            formShowParameter.setCustomParam(EVENTNUMBER, event.getString(NUMBER));
            formShowParameter.setCustomParam(EVENTSPLITCONF,this.getModel().getValue(EVENTSPLITCONF));
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "splitCloseCallBack"));
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void click(EventObject evt) {

        DynamicObject event = (DynamicObject) this.getModel().getValue(EVENT);
        if (event == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中要订阅的事件。", "BusinessSubscriptionModelPlugin_1", "bos-bec-formplugin"), 3000);
        } else {
            String key = ((Control) evt.getSource()).getKey();
            if (!WfUtils.isEmpty(key)) {
                switch (key) {
                    case SERVICECONFIG:
                        clickServiceConfig(event);
                        break;
                    case CONDITION://显示条件
                    {
                        openConditionalRule(this.getView(), EVENTCONFIG, CONDITION);
                    }
                    break;
                    case NOTIFYTEXT:
                        clickNotifyText(event);
                        break;
                    case EXECUTOR:
                        clickExecutor(event);
                        break;
                    case EVENTSPLITCONF:
                        clickEventsplitconfig(event);
                        break;
                    default:
                        break;
                }
            }
        }
    }


    /**
     * Obtains a token for the HTTP test call. It builds a JSON body from the auth config, POSTs it
     * to tokenurl, and walks the dot-separated tokenpath through the response. Extra params send
     * their test value, not their real value. An empty response yields null; a missing path
     * segment throws, and tryTrigger catches that and shows it.
     */
    private String getToken(Map<String,Object> authConfig,IFormView childView)throws IOException{
        String certification = (String)authConfig.get(CERTIFICATION);
        String tokenUrl = (String)authConfig.get(TOKENURL);
        JSONObject params = new JSONObject();

        /**
         * 判断是否需要授权
         */
        String authType = (String)childView.getModel().getValue(CONTROL_AUTHTYPE);
        // The OAuth-style fields are sent only when the child page's auth type is "auth".
        // client_secret is left out when the certification is "cipher" and sent for every other
        // certification value.
        if(AUTHTYPE_AUTH.equals(authType)) {
            params.put("grant_type", certification);
            params.put("client_id", authConfig.get(CLIENTID));
            if (!CERTIFICATION_CIPHER.equals(certification)) {
                params.put("client_secret", authConfig.get(CLIENTSECRET));
            }
        }

        List<Map<String,Object>> extParams = (List<Map<String,Object>>)authConfig.get("extparams");
        for(Map<String,Object> map : extParams) {
            String key = (String) map.get("key");
            Object value = map.get(VALUE);
            Object testValue = map.get("testvalue");
            // An extra param is included only when its key is non-blank and both value and test
            // value are non-null; its test value becomes the body value under that key.
            if(!isEmpty(key) && value != null && testValue != null) {
                params.put(key, testValue );
            }
        }

        Map<String,String> tokenHeader = new HashMap<>();
        tokenHeader.put("Content-Type","application/json");
        //发起post请求获取token
        String bodyJson = SerializationUtils.toJsonString(params);
        String tokenJson = HttpClientUtil.postjson(tokenUrl, tokenHeader, bodyJson);
        String tokenPath = (String) authConfig.get(TOKENPATH);

        //判断是否获取到了token
        if(isEmpty(tokenJson))
        {
            return null;
        }

        //按tokenPath逐级取出token
        String[] path = tokenPath.split("\\.");
        JSONObject rsJson = JSON.parseObject(tokenJson);
        Object node = rsJson;
        String token = "";
        for(int i =0; i < path.length; i++) {
            node = ((JSONObject)node).get(path[i]);
            if(node == null) {
                throw new RuntimeException(String.format(ResManager.loadKDString("按照令牌路径获取不到令牌，请检查授权配置，返回结果：“%s”。","EvtHttpPlugin_12","bos-bec-formplugin"),tokenJson));
            }
        }
        token = (String)node;
        return token;
    }

    /**
     *
     * @param childView 服务参数页面
     * @param entryName 参数所在的界面容器名称
     * @param keyName 存储key的字段名
     * @param valueName 存储value的字段名
     * @param testValueName 存储测试value的字段名
     * @return 返回Map类型的key-value对
     */
    private Map<String,Object> getMapData(IFormView childView,String entryName,String keyName,String valueName,String testValueName) {
        AbstractGrid grid = childView.getControl(entryName);
        DynamicObjectCollection col = grid.getModel().getEntryEntity(entryName);
        Map<String,Object> result = new HashMap<>();
        for(DynamicObject row : col) {
            String keyResult = row.getString(keyName);
            String valueResult = row.getString(valueName);
            String testValue = row.getString(testValueName);
            if(keyResult != null && !"".equals(keyResult) && valueResult != null && testValue != null)
            {
                result.put(keyResult,testValue);
            }
        }

        return result;
    }

    /**
     *
     * @param url 待构造的url
     * @param extURL url参数map
     * @return 拼接url参数后的url字符串
     */
    private String buildURL(String url,Map<String,Object> extURL) {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(url);
        if(!extURL.isEmpty()) {
            urlBuilder.append('?');
            Set<Map.Entry<String,Object>> entries = extURL.entrySet();
            for(Map.Entry<String,Object> entry : entries) {
                urlBuilder.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
            }
        }

        String newURL = urlBuilder.toString();
        newURL = newURL.endsWith("&") ? newURL.substring(0,newURL.length() - 1) : newURL;
        return newURL;
    }

    /**
     * Performs a live test call from the values currently in the embedded HTTP page, using test
     * values throughout. It builds headers, body and query, adds a token unless auth type is
     * noAuth, sends the request, and judges the result by statepath and successcode. Every
     * exception is turned into an error notification, and the trace buffer is logged at debug
     * level in finally.
     */
    private void tryTrigger() {
        String pageId = this.getPageCache().get("inContainerPageId");
        if (pageId == null) {
            this.getView().showTipNotification( ResManager.loadKDString("请先选中要执行的服务。", "BusinessSubscriptionModelPlugin_2", "bos-bec-formplugin"), 3000);
            return;
        }

        IFormView childView = this.getView().getView(pageId);
        if (childView == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中要执行的服务。", "BusinessSubscriptionModelPlugin_2", "bos-bec-formplugin"), 3000);
            return;
        }

        StringBuilder sb = new StringBuilder();
        try {
            sb.append(ResManager.loadKDString("开始执行调用http服务：","BusinessSubscriptionModelPlugin_17","bos-bec-formplugin"));
            IDataModel model = childView.getModel();
            String requestType = (String)model.getValue(CONTROL_REQUESTTYPE);
            String url = (String)model.getValue(CONTROL_URL);
            String authType = (String)model.getValue(CONTROL_AUTHTYPE);

            //获取请求头、请求体、请求路径
            Map<String,Object> headParams = getMapData(childView,ENTRY_HEAD,"headkey",CONTROL_HEADVALUE,CONTROL_HEADTESTVALUE);
            // Content-Type defaults to application/json, but it is put first so a header row with
            // the same key overrides it.
            Map<String,String> header = new HashMap<>(headParams.size());
            header.put("Content-Type","application/json");
            for(Map.Entry<String,Object> entry : headParams.entrySet()) {
                header.put(entry.getKey(),String.valueOf(entry.getValue()));
            }

            Map<String,Object> body = new HashMap<>();
            body.putAll(getMapData(childView,ENTRY_BODY,"bodykey",CONTROL_BODYVALUE,CONTROL_BODYTESTVALUE));

            //拼接url参数
            Map<String,Object> urlParams = new HashMap<>();
            urlParams.putAll(getMapData(childView,ENTRY_URL,"urlkey",CONTROL_URLVALUE,CONTROL_URLTESTVALUE));
            url = buildURL(url,urlParams);

            if(!AUTHTYPE_NOAUTH.equals(authType))
            {
                String authConfigJson = (String)model.getValue(CONTROL_AUTHCCONFIG);
                String tokenKey = (String)model.getValue(CONTROL_TOKENKEY);
                String tokenPosition = (String)model.getValue(CONTROL_TOKENPOSITION);

                // The auth config is stored as a JSON string on the child page and parsed into a
                // map here; its fields drive getToken.
                Map<String,Object> authConfig = (Map<String,Object>)SerializationUtils.fromJsonString(authConfigJson,Map.class);
                String token = getToken(authConfig,childView);

                if(isEmpty(token))
                {
                    this.getView().showErrorNotification( ResManager.loadKDString("令牌获取失败，返回结果为空，请检查授权配置。","EvtHttpPlugin_1","bos-bec-formplugin"));
                    return;
                }
                // Token placement: "head" adds a header, "body" adds a body field, and "url"
                // appends a query parameter. Any other position aborts the test with an error that
                // shows the token.
                switch (tokenPosition) {
                    case HEAD: {
                        header.put(tokenKey, token);
                        break;
                    }
                    case BODY:
                    {
                        body.put(tokenKey,token);
                        break;
                    }
                    case "url":{
                        // Uses '&' when the URL already has a query. Example: url "h/p?a=1", key
                        // "t", token "x" gives "h/p?a=1&t=x"; url "h/p" gives "h/p?t=x".
                        url = url.contains("?") ? String.format("%s&%s=%s",url,tokenKey,token) : String.format("%s?%s=%s",url,tokenKey,token);
                        break;
                    }
                    default:
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("令牌拼接失败，前检查令牌位置，token“%s”。","EvtHttpPlugin_2","bos-bec-formplugin"),token));
                        return;
                }
            }
            String result = "";
            // Only the exact string "GET" issues a GET with the body map; every other request type
            // posts the body as JSON.
            if("GET".equals(requestType)) {
                result = HttpClientUtil.get(url, header, body);
            }
            else {
                String bodyJson = SerializationUtils.toJsonString(body);
                result = HttpClientUtil.postjson(url, header, bodyJson);
            }
            /**
             * 处理返回
             */
            String statePath = (String)model.getValue(CONTROL_STATEPATH);
            // With no status path there is nothing to check, so the raw result is shown as a plain
            // tip and the test is neither passed nor failed.
            if(statePath == null || "".equals(statePath.trim())) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("没有定义结果描述，返回结果：%s。", "EvtHttpPlugin_10", "bos-bec-formplugin"), result));
            }
            else {
                String successCode = (String)model.getValue(CONTROL_SUCCESSCODE);


                if(isEmpty(result)) {
                    this.getView().showErrorNotification( ResManager.loadKDString("调用http后返回结果为空，不能拿到状态路径。","EvtHttpPlugin_6","bos-bec-formplugin"));
                    return;
                }

                JSONObject rsJson = JSON.parseObject(result);
                String[] path = statePath.split("\\.");
                Object node = rsJson;
                // Walks the dot-separated status path, stopping with an error if an intermediate
                // node is null. Example: path "code", successcode "200", response {"code":200}:
                // node becomes 200, String.valueOf gives "200", and the test succeeds. A path
                // missing only at its last step yields the string "null" and fails the comparison.
                for(int i = 0; i < path.length; i++) {
                    if(node == null)
                    {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("调用http失败，返回状态错误，返回结果为空。","EvtHttpPlugin_7","bos-bec-formplugin"),rsJson));
                        return;
                    }
                    node = ((JSONObject)node).get(path[i]);
                }


                if(successCode.equals(String.valueOf(node))) {
                    this.getView().showSuccessNotification(String.format(ResManager.loadKDString("测试成功，返回结果为“%s”。","EvtHttpPlugin_9","bos-bec-formplugin"),rsJson),5000);
                }
                else {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("调用http失败，返回状态错误，返回结果为“%s”。","EvtHttpPlugin_8","bos-bec-formplugin"),rsJson));
                }
            }
        }
        catch (Exception e) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("测试失败，错误信息：“%s”。","EvtHttpPlugin_11","bos-bec-formplugin"),e.getMessage()));
        }
        finally {
            logger.debug(sb.toString());
        }

    }
    /**
     * Reacts to a new event. The parameters arrive with pre-change cached values; the three event
     * parameters are overwritten from the new event. When cached service number and name are both
     * non-empty, number and name become event.service, for example event "ev1" and service
     * "sendMsg" give "ev1.sendMsg". Everything configured against the old event is then cleared
     * and the service panels are rebuilt.
     */
    private void changeEvent(String eventNumber,String serviceNumber,String eventViewNumber
            ,String serviceName,String eventName){
        DynamicObject data = this.getModel().getDataEntity();
        DynamicObject event = (DynamicObject)this.getModel().getValue(EVENT);
        if (event == null) {
            this.getModel().setValue(EVENTNUMBER, "");
            this.getPageCache().put(EVENTNUMBER, "");
            this.getPageCache().put(EVENTNAME, "");
            this.getModel().setValue(NUMBER, "");
            this.getModel().setValue(NAME, "");
        } else {
            eventNumber = event.getString(NUMBER);
            // numberview is cached only here, so changeService can use it; until the event is
            // changed on this page the cache entry stays empty.
            eventViewNumber =event.getString("numberview");
            eventName = event.getString(NAME);
            this.getPageCache().put(EVENTNUMBER, eventNumber);
            this.getPageCache().put("eventviewnumber", eventViewNumber);
            this.getPageCache().put(EVENTNAME, eventName);
            this.getModel().setValue(EVENTNUMBER, eventNumber);
            if (! isEmpty(serviceNumber) && ! isEmpty(serviceName)) {
                String number = StringUtils.isEmpty(serviceNumber) ? eventNumber : String.format(FORMAT, new Object[]{eventNumber, serviceNumber});
                String name = StringUtils.isEmpty(serviceName) ? eventName : String.format(FORMAT, new Object[]{eventName, serviceName});
                this.getModel().setValue(NUMBER, number);
                this.getModel().setValue(NAME, name);
            }
        }

        //重置订阅信息
        this.getModel().setValue(CONDITION, "");
        this.getModel().setValue(REALCONDITION, "");
        this.getModel().setValue(SERVICECONFIG, "");
        this.getModel().setValue(NOTIFYTEXT,"");
        this.getModel().setValue(ERRORNOTIFY,"");
        this.getModel().setValue(EVENTSPLITCONF,"");

        DynamicObject service = (DynamicObject)this.getModel().getValue(SERVICE);
        //重置规则中必填项
        this.setMustInput(service);
        // Rebuilding the panel re-embeds the service page with the new event's parameters. Without
        // a service, the service cache and the derived number and name are cleared instead.
        if (service != null) {
            DynamicObject config = service.getDynamicObject(CONFIG);
            if (config == null) {
                this.getView().setVisible(false, new String[]{"flexpanelap2"});
            } else {
                this.showFlexpanelap2(service, config);
            }
            showFlexpanelap5(service);
        } else {
            this.getPageCache().put(SERVICENUMBER, "");
            this.getPageCache().put(SERVICENAME, "");
            this.getModel().setValue(NUMBER, "");
            this.getModel().setValue(NAME, "");
        }
    }
    /**
     * Reacts to a new service. It clears the config, caches the new service's number and name, and
     * rebuilds number and name when cached event number and name are both present. The number uses
     * the cached event view number, for example "ev1" and "executePlugin" give
     * "ev1.executePlugin". When no view number is cached, because the event was not changed on
     * this page, the number is the service number alone.
     */
    private void changeService(String eventNumber,String serviceNumber,String eventViewNumber
            ,String serviceName,String eventName) {
        DynamicObject service = (DynamicObject)this.getModel().getValue(SERVICE);

        //重置执行参数
        this.setMustInput(service);
        this.getModel().setValue(SERVICECONFIG, "");
        if (service != null) {
            ILocaleString localeString = service.getLocaleString(NAME);
            serviceNumber = service.getString(NUMBER);
            // Same localized-name rule as afterBindData: the localized value's string when
            // present, else the plain name field.
            serviceName = localeString == null ? service.getString(NAME) : localeString.toString();
            this.getPageCache().put(SERVICENUMBER, serviceNumber);
            this.getPageCache().put(SERVICENAME, serviceName);
            this.getModel().setValue(SERVICENUMBER, serviceNumber);
            if (! isEmpty(eventNumber) && ! isEmpty(eventName)) {
                String number = StringUtils.isEmpty(eventViewNumber) ? serviceNumber : String.format(FORMAT, new Object[]{eventViewNumber, serviceNumber});
                String name = StringUtils.isEmpty(eventName) ? serviceName : String.format(FORMAT, new Object[]{eventName, serviceName});
                this.getModel().setValue(NUMBER, number);
                this.getModel().setValue(NAME, name);
            }
            DynamicObject config = service.getDynamicObject(CONFIG);
            if (config == null) {
                this.getView().setVisible(false, new String[]{"flexpanelap2"});
            } else {
                this.showFlexpanelap2(service, config);
            }
            showFlexpanelap5(service);
            // The split config is cleared after showFlexpanelap5 has set the flags, so the flags
            // keep the stored strategy while the detailed split settings start over.
            this.getModel().setValue(EVENTSPLITCONF,"");
        } else {
            this.getPageCache().put(SERVICENUMBER, "");
            this.getPageCache().put(SERVICENAME, "");
            this.getModel().setValue(NUMBER, "");
            this.getModel().setValue(NAME, "");
        }
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        String eventNumber = this.getPageCache().get(EVENTNUMBER);
        String eventViewNumber = this.getPageCache().get("eventviewnumber");
        String serviceNumber = this.getPageCache().get(SERVICENUMBER);
        String eventName = this.getPageCache().get(EVENTNAME);
        String serviceName = this.getPageCache().get(SERVICENAME);
        if (EVENT.equals(propName)) {
            /**
             * 选择事件时重置订阅相关内容
             */
            changeEvent(eventNumber, serviceNumber, eventViewNumber, serviceName, eventName);
        } else if (SERVICE.equals(propName)) {
            /**
             * 选择服务时重置订阅相关内容
             */
            changeService(eventNumber, serviceNumber, eventViewNumber, serviceName, eventName);
        } else if (CONDITION.equals(propName) && StringUtils.isEmpty(this.getModel().getValue(CONDITION).toString())) {
            //清空显示条件时同时清空实际条件
            this.getModel().setValue(REALCONDITION, "");
        } else if (EXECUTOR.equals(propName) && StringUtils.isEmpty(this.getModel().getValue(EXECUTOR).toString())) {
            //服务执行人为空， 清空时关联属性的值
            this.getModel().setValue(EXECUTOR, "");
            this.getModel().setValue(EXECUTORVALUE, "");
        }else if (IFSPLITEVENT.equals(propName) ) {
            //1、设置拆单与合单的枚举互斥
            Boolean ifSplitEvent = (Boolean)this.getModel().getValue(IFSPLITEVENT);
            ifSplitEvent = ifSplitEvent!=null && ifSplitEvent;
            this.getView().setVisible(ifSplitEvent, EVENTSPLITCONF);
            convertType(ifSplitEvent,IFMERGEEVENT,"1");
            //2、设置拆单默认参数
            if (PluginUtil.isEmpty((String) this.getModel().getValue(EVENTSPLITCONF))) {
                this.getModel().setValue(EVENTSPLITCONF, "{\"splittype\":\"billid\",\"splitsize\":\"\"}");
            }
        }else if (IFMERGEEVENT.equals(propName) ) {
            //1、设置拆单与合单的枚举互斥
            Boolean ifMergeEvent = (Boolean)this.getModel().getValue(IFMERGEEVENT);
            ifMergeEvent = ifMergeEvent!=null && ifMergeEvent;
            convertType(ifMergeEvent,IFSPLITEVENT,"2");
        }

    }
    /**
     * Keeps split and merge mutually exclusive through the strategy field. Ticking one sets the
     * other to "false" and the strategy to the given code. Unticking one clears the strategy only
     * if the other is also off, so unticking split while merge is on keeps "2".
     */
    private void convertType(boolean aTypeEvent,String bType,String value){
        if(aTypeEvent){
            this.getModel().setValue(bType, "false") ;
            this.getModel().setValue(EXECUTIONSTRATEGY, value);
        }else {
            Boolean bTypeEvent = (Boolean)this.getModel().getValue(bType);
            if(bTypeEvent==null||!bTypeEvent){
                this.getModel().setValue(EXECUTIONSTRATEGY, "");
            }
        }
    }
    /**
     * Treats null, "" and whitespace-only strings as empty; any other object is judged by its
     * toString.
     */
    private boolean isEmpty(Object obj) {
        return obj == null || "".equals(obj.toString().trim());
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        if(PluginUtil.isEmpty(actionId)){
            return;
        }
        switch (actionId) {
            case "configCloseCallBack": {
                JSONObject ret = (JSONObject)event.getReturnData();
                if (ret != null) {
                    this.getModel().setValue(SERVICECONFIG, event.getReturnData());
                }
            }
            break;
            case CONDITION:
                Map<String, String> retCondition = (Map<String, String>) event.getReturnData();
                if (retCondition != null) {
                    // The editor returns a map. Its "expression" is the readable text shown in the
                    // condition field, and the whole map as JSON is what realcondition stores and
                    // openConditionalRule later reopens.
                    this.getModel().setValue(CONDITION, retCondition.get("expression"));
                    this.getModel().setValue(REALCONDITION, SerializationUtils.toJsonString(retCondition));
                    this.getPageCache().put(VALUE, SerializationUtils.toJsonString(retCondition));
                }
                break;
            case "notifyCloseCallBack": {
                JSONObject retNotify = (JSONObject) event.getReturnData();
                if (retNotify != null) {
                    // The full notification JSON goes to errornotify, while only its receiver text
                    // is shown in the notify text field that beforeDoOperation truncates.
                    this.getModel().setValue(ERRORNOTIFY, event.getReturnData());
                    this.getModel().setValue(NOTIFYTEXT, retNotify.get(RECEIVER));
                }
            }
            break;
            case "participantCloseCallBack": {
                JSONObject returnData = (JSONObject) event.getReturnData();
                if (returnData != null) {
                    this.getModel().setValue(EXECUTOR, returnData.get(RECEIVER));
                    this.getModel().setValue(EXECUTORVALUE, returnData.get(RECEIVERVALUE));
                }
            }
            break;
            case "splitCloseCallBack": {
                Object retSplit = event.getReturnData();
                if (retSplit != null) {
                    this.getModel().setValue(EVENTSPLITCONF, retSplit);
                }
            }
            break;
            default:
        }
    }
    /**
     * Returns whether the pattern is found in the value. With the anchored PROCESS_NUMBER_REGULAR
     * this amounts to a whole-string match. The pattern is compiled on every call.
     */
    public boolean matchPattern(String patternStr, String value) {
        Pattern pattern = Pattern.compile(patternStr);
        Matcher matcher = pattern.matcher(value);
        if (matcher.find()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * On Save it runs a series of checks, any of which cancels the save: number format and length,
     * number uniqueness, forbidden message-event pairing, service page harvesting, duplicate
     * event/service confirmation, and the data-version confirmation. Any Donothing operation
     * instead runs the HTTP test call.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (args.getSource() instanceof Save) {
            Object id = this.getPKID(this.getView());
            if (id != null) {
                // The id is normalised to Long so the later equals against querySub's Long id
                // compares values. Example: a pkid String "123" becomes 123L, which equals
                // Long.valueOf(123).
                id = Long.parseLong(String.valueOf(id));
            }

            String number = this.getModel().getValue(NUMBER).toString();
            // Format and length failures cancel but do not return, so the later checks still run
            // and may add further tips on the same attempt.
            if (number != null && this.matchPattern(PROCESS_NUMBER_REGULAR, number)) {
                if (number.length() > 100) {
                    this.getView().showTipNotification( ResManager.loadKDString("订阅编码长度不能超过100个字符。" , "BusinessSubscriptionModelPlugin_7", "bos-bec-formplugin"));
                    args.setCancel(Boolean.TRUE);
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("“编码”请使用字母、数字、下划线或点的组合方式，且必须以字母开头。" , "BusinessSubscriptionModelPlugin_6", "bos-bec-formplugin"));
                args.setCancel(Boolean.TRUE);
            }
            //判断订阅编码是否重复
            QFilter qFilter = new QFilter(NUMBER, "=", String.valueOf(this.getModel().getValue(NUMBER)));
            DynamicObject querySub = BusinessDataServiceHelper.loadSingle(EVT_SUBSCRIPTION,"id",new QFilter[]{qFilter});
            if(querySub != null && Long.valueOf(querySub.getLong("id")).equals(id)){
            }else if(querySub != null && !Long.valueOf(querySub.getLong("id")).equals(id)){
                this.getView().showTipNotification( ResManager.loadKDString("您输入的编码已存在，请重新输入。" , "BusinessSubscriptionModelPlugin_8", "bos-bec-formplugin"));
                    args.setCancel(true);
                    return;
            }
            /**
             *  当事件为
             *  "wf.AfterCreateMessageEvent","wf.AfterChangeMessageStateEvent", "wf.AfterDeleteMessageEvent";
             *  时禁止选发送消息
             */
            DynamicObject serviceObj = (DynamicObject) this.getModel().getValue(SERVICE);
            DynamicObject eventObj = (DynamicObject) this.getModel().getValue(EVENT);
            if(null != serviceObj && null != eventObj) {
                String serviceNumber = (String) serviceObj.get(NUMBER);
                String eventNumber = (String) eventObj.get(NUMBER);
                if (MESSAGE_EVENTS.contains(eventNumber) && FILTER_EVENT.equalsIgnoreCase(serviceNumber)) {
                    this.getView().showTipNotification( ResManager.loadKDString("不支持消息事件和发送消息服务的绑定，请重新设置。" , "BusinessSubscriptionModelPlugin_13","bos-bec-formplugin"));
                    args.setCancel(Boolean.TRUE);
                    return;
                }
            }
            // 失败通知值保留100位长度
            if(PluginUtil.isEmpty((String) this.getModel().getValue(NOTIFYTEXT))){
                this.getModel().setValue(ERRORNOTIFY, "");
            } else {
                String notifyText = (String) this.getModel().getValue(NOTIFYTEXT);
                if (notifyText.length() > 99) {
                    this.getModel().setValue(NOTIFYTEXT, String.format("%1$s%2$s", notifyText.substring(0, 97), "……"));
                }
            }

            // checkService writes the embedded page's values into SERVICECONFIG. It must run
            // before the data-version check below, which parses that field.
            if (checkService(serviceObj)){
                args.setCancel(true);
                return;
            }

            // Unless CONFIRMSAVE is set, the save stops with a Yes/No prompt when a subscription
            // with this event and service already exists and this record is new, or when more than
            // one such subscription exists. Editing the only existing one does not prompt.
            if (!"true".equals(this.getPageCache().get(CONFIRMSAVE))) {
                DynamicObject event = (DynamicObject)this.getModel().getValue(EVENT);
                DynamicObject service = (DynamicObject)this.getModel().getValue(SERVICE);
                QFilter eventFilter = new QFilter(EVENT, "=", event.getPkValue());
                QFilter serviceFilter = new QFilter(SERVICE, "=", service.getPkValue());
                if (QueryServiceHelper.exists(EVT_SUBSCRIPTION, new QFilter[]{eventFilter, serviceFilter})
                        && QueryServiceHelper.query(EVT_SUBSCRIPTION, "id", new QFilter[]{eventFilter, serviceFilter}).size() == 1 && null == id
                        || QueryServiceHelper.query(EVT_SUBSCRIPTION, "id", new QFilter[]{eventFilter, serviceFilter}).size() > 1) {
                    args.setCancel(true);
                    String information = ResManager.loadKDString("当前所选事件已存在相同服务的订阅，是否继续保存？", "BusinessSubscriptionModelPlugin_12", "bos-bec-formplugin");
                    this.getView().showConfirm(information, MessageBoxOptions.YesNo, new ConfirmCallBackListener(EXISTSUBSCRIPTIONCONFIRM));
                }
            }
            //订阅涉及保存操作时，提示用户开启'校验数据版本'
            DynamicObject event = (DynamicObject) this.getModel().getValue(EVENT);
            if (event != null) {
                String entityNumber = event.getString("entity.number");
                // The entity id is the entity's primary key as a string, or "" when the event has
                // no entity, which never equals a non-empty subscribed entity.
                String entityId = event.getDynamicObject(ENTITY) != null ? String.valueOf(event.getDynamicObject(ENTITY).getPkValue()) : "";
                String opernumber = event.getString("opernumber");
                String value = (String)this.getModel().getValue(SERVICECONFIG);
                ObjectMapper objectMapper = new ObjectMapper();
                boolean isSameEntity;
                if (StringUtils.isNotEmpty(entityNumber)  && StringUtils.isNotEmpty(opernumber)) {
                    String subscribeEntity;
                    String subscribeOperation ;
                    boolean eventIsSave = StringUtils.equals(opernumber, SAVE);
                    if(StringUtils.isNotEmpty(value)) {
                        try {
                            JsonNode jsonNode = objectMapper.readTree(value);
                            subscribeEntity = "";
                            subscribeOperation = "";
                            String entityrange="";
                            if(jsonNode.get(ENTITYRANGE) != null){
                                entityrange = jsonNode.get(ENTITYRANGE).asText();
                            }
                            if(StringUtils.equals(entityrange, ENTITYRANGE_ANYENTITY)){
                                //目标实体
                               if(jsonNode.get(TARGETENTITY)!= null){
                                   subscribeEntity = jsonNode.get(TARGETENTITY).asText();
                               }
                            }else {
                                // 当前事件实体
                                if(jsonNode.get(EVENTENTITY) != null){
                                    subscribeEntity = jsonNode.get(EVENTENTITY).asText();
                                }
                            }
                            if(jsonNode.get(OPERATION)!= null){
                                subscribeOperation = jsonNode.get(OPERATION).asText();
                            }
                            if (StringUtils.equals(entityId, subscribeEntity) && StringUtils.equals(opernumber, subscribeOperation)) {
                                this.getView().showTipNotification( ResManager.loadKDString("保存失败。“绑定事件”的事件定义执行操作与服务参数“执行操作”不允许相同。","BusinessSubscriptionModelPlugin_15","bos-bec-formplugin"));
                                args.setCancel(Boolean.TRUE);

                            }

                            // Example: range "currententity", event operation "save", service
                            // operation "audit": the entities count as the same and the event is a
                            // save, so the prompt appears.
                            isSameEntity = StringUtils.equals(entityrange, "currententity") ||
                                    (StringUtils.equals(entityrange, ENTITYRANGE_ANYENTITY)&& StringUtils.equals(entityId, subscribeEntity));
                            if (!args.isCancel() && isSameEntity
                                    && !"true".equals(this.getPageCache().get(SAVEDATAVERSIONCONFIRM))
                                    && (eventIsSave || StringUtils.equals(subscribeOperation, SAVE))) {
                                args.setCancel(Boolean.TRUE);
                                String information = ResManager.loadKDString("当前订阅涉及保存操作，为避免并发场景下数据被覆盖，建议在相关操作上开启“校验数据版本”，是否继续保存？", "BusinessSubscriptionModelPlugin_31", "bos-bec-formplugin");
                                this.getView().showConfirm(information, MessageBoxOptions.YesNo, new ConfirmCallBackListener(SAVEDATAVERSIONCONFIRM));
                            }
                        }catch (JsonProcessingException e){
                            logger.info("数据转换格式异常 "+e.getMessage());
                        }
                    }
                }

            }

        }
        if(args.getSource() instanceof Donothing) {
            this.tryTrigger();
        }
    }

    /**
     * After a successful Save, gathers person ids from the service config receivers, the executor
     * value and the failure-notify receivers, then loads those users. It collects one line per
     * role for each user who is disabled or forbidden. One line is shown as a short tip on the
     * parent view and several as a batch message; in both cases the default save message is
     * suppressed.
     */
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (args.getSource() instanceof Save) {
            //存放执行人
            Set<Long> executorValueSet= new HashSet<>(1);
            //存放接受人
            Set<Long> receiverValueSet= new HashSet<>(10);
            //存放通知人
            Set<Long> errorNotifySet= new HashSet<>(10);
            //存放返回的用户信息
            Set<Long> userIdsSet= new HashSet<>(10);
            try {
                //执行人
                String executorValue = (String)this.getModel().getValue(EXECUTORVALUE);
                //接受人
                String serviceConfig = (String)this.getModel().getValue(SERVICECONFIG);
                //通知人
                String errorNotify= (String)this.getModel().getValue(ERRORNOTIFY);
                if (StringUtils.isNotEmpty(serviceConfig)) {
                    Set<Long> personsSet = parsePersonConfig(serviceConfig);
                    if (personsSet != null) {
                        receiverValueSet.addAll(personsSet);
                        userIdsSet.addAll(receiverValueSet);
                    }
                }
                if (StringUtils.isNotEmpty(executorValue)) {
                    // executorvalue is a JSON list of selections; only entries whose selectedType
                    // is "person" with a non-empty value are kept. A non-numeric value throws, and
                    // the outer catch logs it and stops collecting the remaining roles.
                    List<Map<String, String>> persons = (List<Map<String, String>>) SerializationUtils.fromJsonString(executorValue, List.class);
                    if (persons != null && persons.size() > 0) {
                        for (Map<String, String> person : persons) {
                            if (StringUtils.equals("person", person.get("selectedType"))) {
                                if (StringUtils.isNotEmpty(person.get(VALUE))) {
                                    executorValueSet.add(Long.parseLong(person.get(VALUE)));
                                }
                            }
                        }
                    }
                    userIdsSet.addAll(executorValueSet);
                }
                if (StringUtils.isNotEmpty(errorNotify)) {
                    Set<Long> personsSet = parsePersonConfig(errorNotify);
                    if (personsSet != null) {
                        errorNotifySet.addAll(personsSet);
                        userIdsSet.addAll(errorNotifySet);
                    }
                }
            }catch (Exception e){
                logger.error("kd.bos.bec.subscription.formplugin.BusinessSubscriptionModelPlugin.afterDoOperation",e);
            }


            List<String> details = new ArrayList<>(10);
            String userStr="";
            String info="";
            if(userIdsSet!=null&&userIdsSet.size()>0){
                QFilter filter = new QFilter("id", "in", userIdsSet);
                QFilter[] filters = new QFilter[]{filter};
                DynamicObjectCollection userInfos = QueryServiceHelper.query("bos_user",
                        "id,enable,name,number,isforbidden",filters);
                if(userInfos!=null&&userInfos.size()>0){
                    for(DynamicObject userInfo:userInfos){
                        boolean enable = userInfo.getBoolean("enable");
                        boolean forbidden = userInfo.getBoolean("isforbidden");
                        if (!enable || forbidden) {
                            if(executorValueSet!=null&&executorValueSet.contains(userInfo.getLong("id"))){
                                userStr=userInfo.getString("name")+"（"+userInfo.get("number")+"）";
                                info=String.format(ResManager.loadKDString("服务执行人“%s”", "BusinessSubscriptionModelPlugin_26",
                                        "bos-bec-formplugin"),userStr);
                                details.add(String.format(ResManager.loadKDString("%s使用状态已禁用或用户状态已禁用；\r\n",
                                        "BusinessSubscriptionModelPlugin_27",
                                        "bos-bec-formplugin"),info));
                            }
                            if(receiverValueSet!=null&&receiverValueSet.contains(userInfo.getLong("id"))){
                                userStr=userInfo.getString("name")+"（"+userInfo.get("number")+"）";
                                info=String.format(ResManager.loadKDString("消息接收人“%s”", "BusinessSubscriptionModelPlugin_28",
                                        "bos-bec-formplugin"),userStr);
                                details.add(String.format(ResManager.loadKDString("%s使用状态已禁用或用户状态已禁用；\r\n",
                                        "BusinessSubscriptionModelPlugin_27",
                                        "bos-bec-formplugin"),info));
                            }
                            if(errorNotifySet!=null&&errorNotifySet.contains(userInfo.getLong("id"))){
                                userStr=userInfo.getString("name")+"（"+userInfo.get("number")+"）";
                                info=String.format(ResManager.loadKDString("失败时通知“%s”", "BusinessSubscriptionModelPlugin_29",
                                        "bos-bec-formplugin"),userStr);
                                details.add(String.format(ResManager.loadKDString("%s使用状态已禁用或用户状态已禁用；\r\n",
                                        "BusinessSubscriptionModelPlugin_27",
                                        "bos-bec-formplugin"),info));
                            }
                        }
                    }
                    // With exactly one finding, the detail is replaced by its bare role label, for
                    // example the executor label around "name（number）", because the single-tip
                    // template adds its own disabled wording.
                    if(details.size()==1){
                        details.set(0,info);
                    }
                }
            }

            // A single user in two roles produces two details and therefore takes the batch path.
            if(details!=null&&details.size()==1){
                FormOperate source = (FormOperate) args.getSource();
                source.getOption().setVariableValue("isshowmessage", "false");
                this.getView().getParentView().showTipNotification(String.format(ResManager.loadKDString("%s已禁用，保存后启用当前设置可能未生效，请谨慎操作。", "BusinessSubscriptionModelPlugin_30",
                        "bos-bec-formplugin"),details.get(0)));
            }else{
                if(details!=null&&details.size()>1){
                    FormOperate source = (FormOperate) args.getSource();
                    source.getOption().setVariableValue("isshowmessage", "false");
                    String title = ResManager.loadKDString("存在人员数据被禁用，请谨慎操作。", "WorkflowDelegateSettingListPlugin_28", "bos-wf-formplugin");
                    StringBuilder tail = new StringBuilder();
                    for(String detail:details){
                tail.append(detail);
                    }
                    StandardTips.view(getView().getParentView())
                            .batchOptionMsg(title, tail.toString().replaceAll("\r\n", "</br>"));
                }
            }

        }

    }
    /**
     * Extracts person ids from a config JSON whose receivervalue field holds a further JSON list
     * as text. Person entries may carry comma-separated ids; unparsable parts are dropped, so
     * "1,2,x" yields {1, 2}. A missing field gives an empty set, and invalid outer JSON gives
     * null, which callers skip.
     */
    private Set<Long> parsePersonConfig(String serviceConfig){
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode jsonNode = objectMapper.readTree(serviceConfig);
            String receivervalue = "";
            Set<Long> personSet= new HashSet<>(10);
            if(jsonNode.get(RECEIVERVALUE) != null){
                receivervalue = jsonNode.get(RECEIVERVALUE).asText();
                if (StringUtils.isNotEmpty(receivervalue)) {
                    List<Map<String, String>> persons = (List<Map<String, String>>) SerializationUtils.fromJsonString(receivervalue, List.class);
                    if (persons != null && persons.size() > 0) {
                        for (Map<String, String> person : persons) {
                            if (StringUtils.equals("person", person.get("selectedType"))) {
                                if (StringUtils.isNotEmpty(person.get(VALUE))) {
                                    String[] personValues = person.get(VALUE).split(",");
                                    if (personValues != null && personValues.length > 0) {
                                        // 收集不重复的
                                        Set<Long> personValuesSet = Arrays.stream(personValues).map(s -> {
                                            try {
                                                return Long.parseLong(s);
                                            } catch (NumberFormatException e) {
                                                return null;
                                            }
                                        }).filter(l -> l!= null).collect(Collectors.toSet());
                                        personSet.addAll(personValuesSet);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return personSet;
        } catch (JsonProcessingException e) {
            logger.error("数据转换格式异常 " + e.getMessage());
            return null;
        }
    }
    /**
     * Returns true to cancel the save. With no service or an empty service number it shows a tip.
     * The five embedded services are validated and harvested from the child page, and a missing
     * child page cancels, since getChildView has already shown a tip. Any other service returns
     * false and keeps the SERVICECONFIG set by the modal dialog.
     */
    private boolean checkService(DynamicObject service){
        if(service == null || PluginUtil.isEmpty((String)service.get(NUMBER))){
            this.getView().showTipNotification(ResManager.loadKDString("请先选中要执行的服务。", "BusinessSubscriptionModelPlugin_2", "bos-bec-formplugin"), 3000);
            return true;
        }
        IFormView childView = null;
        switch((String)service.get(NUMBER)){
            case FILTER_EVENT:
                // 发送消息
                childView = getChildView();
                if(childView == null){return true;}
                return checkSaveSendMessage(childView);
            case "executeOperation":
                childView = getChildView();
                if(childView == null){return true;}
                return checkSaveOperation(childView);
            case "executePlugin":
                childView = getChildView();
                if(childView == null){return true;}
                return checkSavePlugin(childView);
            case "microService":
                childView = getChildView();
                if(childView == null){return true;}
                return checkSaveMicro(childView);
            case "triggerHttpService":
                childView = getChildView();
                if(childView == null){return true;}
                return checkSaveHttp(childView);
            default:return false;
        }
    }
    /**
     * Resolves the embedded page from the id cached by showServiceConfig. Both a missing id and a
     * page that can no longer be found show the same tip and return null.
     */
    private IFormView getChildView(){
        String pageId = this.getPageCache().get("inContainerPageId");
        if (pageId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中要执行的服务。", "BusinessSubscriptionModelPlugin_2", "bos-bec-formplugin"), 3000);
            return null;
        } else {
            IFormView childView = this.getView().getView(pageId);
            if (childView == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选中要执行的服务。", "BusinessSubscriptionModelPlugin_2", "bos-bec-formplugin"), 3000);
                return null;
            }
            return childView;
        }
    }
    /**
     * Validates the send-message page and, when valid, writes a JSON snapshot of it into
     * SERVICECONFIG. Content must exist and not be "{}", and a receiver is required. A link URL
     * requires a title and rules out one channel; without a URL the content must not use the
     * {billformUrl} placeholder.
     */
    private boolean checkSaveSendMessage(IFormView childView){
        String content = (String) childView.getModel().getValue(CONTENT);
        if(StringUtils.isEmpty(content) || content.equals("{}")) {
            this.getView().showTipNotification( ResManager.loadKDString("消息内容不能为空" , "AutoMsgPlugin_0", "bos-bec-formplugin"), 3000);
            return true;
        }else {
            if(PluginUtil.isEmpty((String) childView.getModel().getValue(RECEIVER))){
                this.getView().showTipNotification( ResManager.loadKDString("请按要求填写“消息接收人”。" , "BusinessSubscriptionModelPlugin_24", "bos-bec-formplugin"));
                return true;
            } else{
                JSONObject obj = new JSONObject();
                obj.put(RECEIVER,childView.getModel().getValue(RECEIVER));
                obj.put(RECEIVERVALUE,childView.getModel().getValue(RECEIVERVALUE));
                obj.put(URL,childView.getModel().getValue(URL));
                obj.put(CONTENT,content);
                obj.put(URLVALUE,childView.getModel().getValue(URLVALUE));
                obj.put(BATCH,childView.getModel().getValue(BATCH));
                boolean containEmailChannel = false;
                // 是否选中邮件
                Object value = childView.getModel().getValue(NOTIFYTYPE);
                String[] channelArray = new String[0];
                // notifytype holds channel ids separated by commas. signalemail keeps the page's
                // value only when at least one of them is an email channel and is forced to false
                // otherwise.
                if(null != value && PluginUtil.isNotEmpty(value.toString())){
                    channelArray = value.toString().split(",");
                }
                //查询是否含有邮件渠道
                for (String currentSelectionChannel : channelArray) {
                    if(PluginUtil.isEmailChannel(currentSelectionChannel)){
                        containEmailChannel = true;
                        break;
                    }
                }
                if(!containEmailChannel) {
                    obj.put(SIGNALEMAIL,false);
                } else {
                    obj.put(SIGNALEMAIL,childView.getModel().getValue(SIGNALEMAIL));
                }
                String url = (String) childView.getModel().getValue(URL);
                if(!StringUtils.isBlank(url)) {
                    try {
                        String channels = childView.getModel().getValue(NOTIFYTYPE) instanceof String ? (String) childView.getModel().getValue(NOTIFYTYPE) : "";
                        // When the selected channels include the one identified as newshortMsg, a
                        // message with a link URL is refused with a tip.
                        boolean containsNewSms = MessageChannelUtils.containsSpecificChannel(channels, "newshortMsg");
                        if (containsNewSms) {
                            this.getView().showTipNotification(ResManager.loadKDString("\u65B0\u77ED\u4FE1\u5E73\u53F0\u6682\u4E0D\u652F\u6301\u53D1\u9001\u5355\u636E\u94FE\u63A5\u3002", "AutoMsgPlugin_8", "bos-bec-formplugin"), 3000);
                            return true;
                        }
                        JSONObject msgMap = JSONObject.parseObject(content);
                        Object title = msgMap.get("title");
                        Object emailTitle = msgMap.get("emailTitle");
                        // A non-blank emailTitle takes precedence over title, so a message with
                        // only an email title still passes the title check.
                        if (emailTitle != null && emailTitle.toString().trim().length() > 0) {
                            title = msgMap.get("emailTitle");
                        }
                        if (title == null || title.toString().trim().length() < 1) {
                            this.getView().showTipNotification(ResManager.loadKDString("\u53EA\u6709\u586B\u5199\u6D88\u606F\u6807\u9898\u5355\u636E\u94FE\u63A5\u624D\u80FD\u751F\u6548\u3002", "AutoMsgPlugin_6", "bos-bec-formplugin"), 3000);
                            return true;
                        }
                        String lang = Lang.get().toString();
                        //多语标题
                        if (title instanceof JSONObject) {
                            JSONObject titleObj = JSONObject.parseObject(title.toString());
                            if (null == titleObj || StringUtils.isBlank(titleObj.getString(lang))) {
                                this.getView().showTipNotification(ResManager.loadKDString("只有填写消息标题单据链接才能生效。", "AutoMsgPlugin_6", "bos-bec-formplugin"), 3000);
                                return true;
                            }
                        }


                    }catch (Exception e){
                        logger.warn(WfUtils.getExceptionStacktrace(e));
                    }
                }
                else
                {
                    if(content.contains("{billformUrl}")) {
                        String linkUrl = (String)childView.getModel().getValue(URL);

                        this.getView().showTipNotification( ResManager.loadKDString("需要配置单据链接参数，“消息内容”中的单据链接{billformUrl}才会生效。" , "AutoMsgPlugin_1", "bos-bec-formplugin"),3000);
                        return true;
                    }
                }
                obj.put(NOTIFYTYPE,childView.getModel().getValue(NOTIFYTYPE));
                getModel().setValue(SERVICECONFIG, obj);
                return false;
            }
        }
    }
    /**
     * The embedded page hosts a further sub-page whose id it caches under subPageId; validation
     * reads that inner page. Cosmic events go to checkSaveCosmicOperation. Otherwise a target
     * entity and both operation fields are required, and the snapshot stores the entity key,
     * operation, optional params, the serialised filter and optype "custom".
     */
    private boolean checkSaveOperation(IFormView childView){
        String subpageId =  childView.getPageCache().get(CACHEKEY_SUBPAGEID);
        if (subpageId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中要执行的服务。", "BusinessSubscriptionModelPlugin_2", "bos-bec-formplugin"), 3000);
            return true;
        } else {
            childView = childView.getView(subpageId);
            if (childView == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选中要执行的服务。", "BusinessSubscriptionModelPlugin_2", "bos-bec-formplugin"), 3000);
                return true;
            }
            DynamicObject event = (DynamicObject)this.getModel().getValue(EVENT);
            String eventType = (String)event.get(TYPE);
            if ( EVENTTYPE_COSMIC.equals(eventType)){
                return checkSaveCosmicOperation(childView);
            }
            JSONObject json = new JSONObject();
            DynamicObject entity = (DynamicObject)childView.getModel().getValue(TARGETENTITY);
            if(entity==null){
                this.getView().showTipNotification( ResManager.loadKDString("请先选择执行操作的实体。" , "CustomExecutionOperationPlugin_0", "bos-bec-formplugin"), 3000);
                return true;
            }
            String operation = (String)childView.getModel().getValue(OPERATION);
            String operationName = (String)childView.getModel().getValue(OPERATIONNAME);
            if(!PluginUtil.isEmpty(operation)&&!PluginUtil.isEmpty(operationName)){
                json.put(TARGETENTITY,entity.getPkValue());
                json.put(OPERATIONNAME,childView.getModel().getValue(OPERATIONNAME));
                json.put(OPERATION,childView.getModel().getValue(OPERATION));
                String operateParamsConf = (String)childView.getModel().getValue(OPERATEPARAMSCONF);
                if(operateParamsConf!=null){
                    json.put(OPERATEPARAMSCONF,operateParamsConf);
                }
                FilterGrid filterGrid = childView.getControl(FILTERGRIDAP);
                FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
                json.put(FILTERGRIDAP, SerializationUtils.toJsonString(filterCondition));
                json.put(CACHEKEY_OPTYPE, "custom");
                getModel().setValue(SERVICECONFIG, json);
                return false;
            }else{
                this.getView().showTipNotification( ResManager.loadKDString("请先选择“执行操作”。", "CustomExecutionOperationPlugin_1", "bos-bec-formplugin"), 3000);
                return true;
            }
        }
    }
    /**
     * Builds the cosmic operation snapshot with optype "cosmic" and the entity range. With range
     * anyentity a target entity and relation type are required. For customUp the cached
     * "Error_srcfield" message blocks the save, and for customDown "Error_targetfield" does; both
     * custom types also need both field names. Operation and operation name are required in every
     * case.
     */
    private boolean checkSaveCosmicOperation(IFormView childView){
        JSONObject json = new JSONObject();
        String entityRange=(String)childView.getModel().getValue(ENTITYRANGE);
        json.put(CACHEKEY_OPTYPE, EVENTTYPE_COSMIC);
        json.put(ENTITYRANGE, entityRange);
        if(ENTITYRANGE_ANYENTITY.equals(entityRange)){
            DynamicObject targetEntity=(DynamicObject)childView.getModel().getValue(TARGETENTITY);
            if(targetEntity==null){
                this.getView().showTipNotification( ResManager.loadKDString("请选择“目标实体”。", "EntityRelationshipPlugin_2",
                        "bos-bec-formplugin"));
                return true;
            }
            String relationType=(String)childView.getModel().getValue(RELATIONTYPE);
            if(PluginUtil.isEmpty(relationType)){
                this.getView().showTipNotification( ResManager.loadKDString("请选择“关系类型”。", "EntityRelationshipPlugin_4",
                        "bos-bec-formplugin"));
                return true;
            }
            json.put(RELATIONTYPE,relationType);
            String errorInfo = "";
            if(RELATIONTYPE_CUSTOMDOWN.equals(relationType)||RELATIONTYPE_CUSTOMUP.equals(relationType)){
                if(RELATIONTYPE_CUSTOMUP.equals(relationType)) {
                    errorInfo = childView.getPageCache().get(String.format("Error_%s", SRCFIELD));
                }else{
                    errorInfo = childView.getPageCache().get(String.format("Error_%s", TARGETFIELD));
                }
                if(PluginUtil.isNotEmpty(errorInfo)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("%s，请重新定义。","EntityRelationshipPlugin_7","bos-bec-formplugin"),errorInfo));
                    return true;
                }

                String srcField = (String) childView.getModel().getValue(SRCFIELD);
                String targetField = (String) childView.getModel().getValue(TARGETFIELD);
                if (PluginUtil.isEmpty(srcField)) {
                    this.getView().showTipNotification( ResManager.loadKDString("请选择“当前实体属性”。", "EntityRelationshipPlugin_5",
                            "bos-bec-formplugin"));
                    return true;
                }
                if (PluginUtil.isEmpty(targetField)) {
                    this.getView().showTipNotification( ResManager.loadKDString("请选择“实体字段”。", "EntityRelationshipPlugin_6",
                            "bos-bec-formplugin"));
                    return true;
                }
                json.put(SRCFIELD, srcField);
                json.put(TARGETFIELD, targetField);
            }
             json.put(TARGETENTITY,targetEntity.getPkValue());
        }

        String operateParamsConf = (String)childView.getModel().getValue(OPERATEPARAMSCONF);
        if(operateParamsConf!=null){
            json.put(OPERATEPARAMSCONF,operateParamsConf);
        }

        DynamicObject eventEntity=(DynamicObject)childView.getModel().getValue(EVENTENTITY);
        String operation = (String)childView.getModel().getValue(OPERATION);
        String operationName = (String)childView.getModel().getValue(OPERATIONNAME);
        if(!PluginUtil.isEmpty(operation)&&!PluginUtil.isEmpty(operationName)){
            json.put(EVENTENTITY,eventEntity.getPkValue());
            json.put(OPERATION,operation);
            json.put(OPERATIONNAME,childView.getModel().getValue(OPERATIONNAME));
            json.put(RELATIONDESC,childView.getModel().getValue(RELATIONDESC));

            FilterGrid filterGrid = childView.getControl(FILTERGRIDAP);
            FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
            json.put(FILTERGRIDAP, SerializationUtils.toJsonString(filterCondition));
            getModel().setValue(SERVICECONFIG, json);
            return false;
        }else{
            this.getView().showTipNotification( ResManager.loadKDString("请选择“执行操作”。", "EntityRelationshipPlugin_8",
                    "bos-bec-formplugin"));
            return true;
        }


    }
    /**
     * Only the plugin class is mandatory. value is a JSON string snapshot of class, appid and
     * optional operation params taken before type "class" and scriptid are added, so value never
     * contains those two keys.
     */
    private boolean checkSavePlugin(IFormView childView){
        if(PluginUtil.isEmpty((String)childView.getModel().getValue(CLASS))){
            this.getView().showTipNotification( ResManager.loadKDString("请按要求填写插件类。" , "PluginscfgPlugin_0", "bos-bec-formplugin"));
            return true;
        }
        else {
            JSONObject obj = new JSONObject();
            //当前插件的属性
            obj.put(CLASS, childView.getModel().getValue(CLASS));
            obj.put(APPID, childView.getModel().getValue(APPID));
            if (childView.getModel().getValue(OPERATEPARAMSCONF) != null) {
                obj.put(OPERATEPARAMSCONF, childView.getModel().getValue(OPERATEPARAMSCONF));
            }
            String snapshot = obj.toString();
            obj.put(VALUE, snapshot);
            obj.put(TYPE, "class");
            obj.put(SCRIPTID, childView.getModel().getValue(SCRIPTID));
            getModel().setValue(SERVICECONFIG, obj);
            return false;
        }
    }
    /**
     * Method name, service name and app are required. The snapshot's appid key holds the app
     * number read from appnumber, and cloud holds the cloud number. Each parameter row needs a
     * value and a type, otherwise the save is cancelled at that row.
     */
    private boolean checkSaveMicro(IFormView childView){
        if(PluginUtil.isEmpty((String)childView.getModel().getValue(METHODNAME))){
            this.getView().showTipNotification( ResManager.loadKDString("请按要求填写“方法名”。" , "BusinessSubscriptionModelPlugin_21", "bos-bec-formplugin"));
            return true;
        }else if(PluginUtil.isEmpty((String)childView.getModel().getValue("servicename"))){
            this.getView().showTipNotification( ResManager.loadKDString("请按要求填写“服务名称”。" , "BusinessSubscriptionModelPlugin_22", "bos-bec-formplugin"));
            return true;
        } else if(childView.getModel().getValue(APPID) == null){
            this.getView().showTipNotification( ResManager.loadKDString("请按要求选择“业务应用”。" , "BusinessSubscriptionModelPlugin_23", "bos-bec-formplugin"));
            return true;
        }
        JSONObject obj = new JSONObject();
        String cloudNumber=(String)childView.getModel().getValue(CLOUDNUMBER);
        String appNumber=(String)childView.getModel().getValue(APPNUMBER);

        obj.put(CLOUD, cloudNumber);
        obj.put(APPID, appNumber);
        //当前服务插件的属性
        obj.put("servicename", childView.getModel().getValue("servicename"));
        obj.put(METHODNAME, childView.getModel().getValue(METHODNAME));

        AbstractGrid grid = childView.getControl(PARAMS);
        DynamicObjectCollection col = grid.getModel().getEntryEntity(PARAMS);
        List<Map<String,Object>> extParams = new ArrayList<>(col.size());
        for(DynamicObject row : col) {
            String nameResult = row.getString(NAME);
            String valResult = row.getString(VAL);
            if (PluginUtil.isEmpty(valResult)) {
                this.getView().showTipNotification(ResManager.loadKDString("参数值不能为空。", "MicroServicePlugin_1", "bos-bec-formplugin"),3000);
                return true;
            }
            String typeResult = row.getString(TYPE);
            if (typeResult == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择“参数类型”。", "MicroServicePlugin_0", "bos-bec-formplugin"),3000);
                return true;
            }
            String mustValue = row.getString(MUST);
            String entityResult="";
            // An entity is recorded by its number only when the row's entity field is non-empty;
            // otherwise null is stored under the entity key.
            if(PluginUtil.isNotEmpty(row.getString(ENTITY))){
                DynamicObject entity=row.getDynamicObject(ENTITY);
                entityResult = entity.get(NUMBER).toString();
            }else{
                entityResult=null;
            }

            Map<String,Object> map = new HashMap<>();
            map.put(NAME, nameResult);
            map.put(VAL, valResult);
            map.put(TYPE, typeResult);
            map.put(MUST, mustValue);
            map.put(ENTITY, entityResult);
            extParams.add(map);
        }
        obj.put(PARAMS, extParams);
        getModel().setValue(SERVICECONFIG, obj);
        return false;
    }
    /**
     * Validates the HTTP page and stores its request definition in SERVICECONFIG. URL and request
     * type are always required, and token key, position and auth config are required unless auth
     * is noAuth. Status path and success code are kept only when a path is set, and empty header,
     * body or URL grids are left out.
     */
    private boolean checkSaveHttp(IFormView childView) {
        IDataModel model = childView.getModel();
        Map<String,Object> result = new HashMap<>();
        /**
         * 保存请求方式与url
         */
        String url = (String)model.getValue(CONTROL_URL);
        String requestType = (String)model.getValue(CONTROL_REQUESTTYPE);
        if(StringUtils.isBlank(url) || StringUtils.isBlank(requestType)) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写请求方式或URL。","EvtTriggerHttpCfgPlugin_0","bos-bec-formplugin"));
            return true;
        }
        result.put(CONTROL_REQUESTTYPE,requestType);
        result.put(CONTROL_URL,url);

        /**
         * 判断身份验证类型
         */
        String authType = (String)model.getValue(CONTROL_AUTHTYPE);
        result.put(CONTROL_AUTHTYPE, authType);
        if(!AUTHTYPE_NOAUTH.equals(authType)) {
            String tokenKey = (String)model.getValue(CONTROL_TOKENKEY);
            String tokenPosition = (String)model.getValue(CONTROL_TOKENPOSITION);
            String cfg = (String) model.getValue(CONTROL_AUTHCCONFIG);
            if(StringUtils.isBlank(tokenKey) || StringUtils.isBlank(tokenPosition) || StringUtils.isBlank(cfg)) {
                this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“令牌标识”、“令牌追加位置”或“授权配置”。","EvtTriggerHttpCfgPlugin_1","bos-bec-formplugin"));

                return true;
            }
            result.put(CONTROL_AUTHCCONFIG,cfg);
            result.put(CONTROL_TOKENKEY,tokenKey);
            result.put(CONTROL_TOKENPOSITION,tokenPosition);
        }

        String statePath = (String)model.getValue(CONTROL_STATEPATH);
        if(PluginUtil.isNotEmpty(statePath))
        {
            result.put(CONTROL_STATEPATH,statePath);
            result.put(CONTROL_SUCCESSCODE,model.getValue(CONTROL_SUCCESSCODE));
        }

        /**
         * 保存请求头
         */
        List<Map<String,Object>> requestHead = getEntryData(childView,ENTRY_HEAD,"headkey",CONTROL_HEADVALUE,CONTROL_HEADTESTVALUE);
        if(!requestHead.isEmpty()) {
            result.put(ENTRY_HEAD,requestHead);
        }

        /**
         * 保存请求体
         */
        List<Map<String,Object>> requestBody = getEntryData(childView,ENTRY_BODY,"bodykey",CONTROL_BODYVALUE,CONTROL_BODYTESTVALUE);
        if(!requestBody.isEmpty()) {
            result.put(ENTRY_BODY,requestBody);
        }

        /**
         * 保存参数值
         */
        List<Map<String,Object>> requesturl = getEntryData(childView,ENTRY_URL,"urlkey",CONTROL_URLVALUE,CONTROL_URLTESTVALUE);
        if(!requesturl.isEmpty()) {
            result.put(ENTRY_URL,requesturl);
        }

        // The map is serialised and parsed back so the model receives a fastjson structure,
        // matching what the other harvest methods store.
        getModel().setValue(SERVICECONFIG, JSON.parse(SerializationUtils.toJsonString(result)));

        return false;
    }

    /**
     *
     * @param childView 服务参数页面
     * @param entryName 参数所在的界面容器名称
     * @param keyName 存储key的字段名
     * @param valueName 存储value的字段名
     * @param testValueName 存储测试value的字段名
     * @return 返回List<Map<String,Object>>类型的内容
     * 结构为[{keyName:key,valueName:value,testValueName:testvalue},...]
     */
    private List<Map<String,Object>> getEntryData(IFormView childView,String entryName,String keyName,String valueName,String testValueName) {
        AbstractGrid grid = childView.getControl(entryName);
        DynamicObjectCollection col = grid.getModel().getEntryEntity(entryName);
        List<Map<String,Object>> result = new ArrayList<>(col.size());
        for(DynamicObject row : col) {
            String keyResult = row.getString(keyName);
            String valueResult = row.getString(valueName);
            String testValue = row.getString(testValueName);
            if(keyResult != null && !"".equals(keyResult) && valueResult != null)
            {
                Map<String,Object> map = new HashMap<>();
                map.put(keyName,keyResult);
                map.put(valueName,valueResult);
                map.put(testValueName,testValue);
                result.add(map);
            }
        }

        return result;
    }

    /**
     * 点击确定按钮后继续保存事件订阅
     * @param e
     */
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        if (EXISTSUBSCRIPTIONCONFIRM.equals(callBackId)) {
            if ("Yes".equals(e.getResult().name())) {
                this.getPageCache().put(CONFIRMSAVE, "true");
                this.getView().invokeOperation(SAVE);
                this.getPageCache().remove(CONFIRMSAVE);
            }
        }
        if (SAVEDATAVERSIONCONFIRM.equals(callBackId)) {
            if ("Yes".equals(e.getResult().name())) {
                this.getPageCache().put(CONFIRMSAVE, "true");
                this.getPageCache().put(SAVEDATAVERSIONCONFIRM,"true");
                this.getView().invokeOperation(SAVE);
                this.getPageCache().remove(CONFIRMSAVE);
                this.getPageCache().remove(SAVEDATAVERSIONCONFIRM);
            }
        }
    }



    /**
     * The primary key from the show parameter; null for a new record, which the duplicate checks
     * treat as "not yet saved".
     */
    private static Object getPKID(IFormView view) {
        BaseShowParameter baseShowParameter = (BaseShowParameter)view.getFormShowParameter();
        return baseShowParameter.getPkId();
    }

    /**
     * Narrows the service picker. An event must be chosen first. triggerHttpService is always
     * excluded, and for MESSAGE_EVENTS the send-message service is excluded as well.
     */
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        //获取字段名标识
        String fieldKey = evt.getProperty().getName();
        if (SERVICE.equals(fieldKey)) {
            DynamicObject event = (DynamicObject)this.getModel().getValue(EVENT);
            if(event == null){
                this.getView().showTipNotification( ResManager.loadKDString("请先选取事件。", "BusinessSubscriptionModelPlugin_9", "bos-bec-formplugin"), 3000);
                evt.setCancel(true);
                return;
            }
            // 消息事件"wf.AfterCreateMessageEvent","wf.AfterChangeMessageStateEvent", "wf.AfterDeleteMessageEvent"不允许选择"sendMsg"服务
            String[] filters = new String[]{"triggerHttpService"};
            if(MESSAGE_EVENTS.contains(event.get(NUMBER))){
                filters = new String[]{"triggerHttpService",FILTER_EVENT};
            }
            QFilter numberFilter = new QFilter(NUMBER , "not in",filters);
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(numberFilter);
        }
    }

    /**
     * When PluginUtil.judgePreinsData reports true for this record, the form is marked unchanged
     * so closing it does not count as leaving unsaved edits.
     */
    public void beforeClosed(BeforeClosedEvent e) {
        Object id = getPKID(this.getView());
        if (null != id && PluginUtil.judgePreinsData(EVT_SUBSCRIPTION, Long.parseLong(String.valueOf(id)))) {
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * 根据编码前缀
     * 从事件订阅表获取所有订阅编码
     * @param number
     * @return
     */
    private List<String> getAllSubscription(String number){
        List<String> subscriptionNumbers = new ArrayList<>();
        try {
            DataSet ds = DB.queryDataSet("getAllSubscription", DBRoute.workflow, this.getAllSubscriptionSQL(), new Object[]{number + "%"});
            Throwable primaryError = null;

            try {
                Iterator iter = ds.iterator();

                while(iter.hasNext()) {
                    Row row = (Row) iter.next();
                    String subscriptionNumber = (String)row.get("fnumber");
                    subscriptionNumbers.add(subscriptionNumber);
                }
            } catch (Throwable error) {
                primaryError = error;
                throw error;
            } finally {
                if (ds != null) {
                    if (primaryError != null) {
                        try {
                            ds.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        ds.close();
                    }
                }

            }
        } catch (Exception e) {
            logger.warn("statisticsData方法数据查询失败，异常信息：" + e.getMessage());
            return subscriptionNumbers;
        }
        return subscriptionNumbers;
    }
    /**
     * The single parameter carries the prefix plus "%", so the placeholder does a prefix match.
     */
    private String getAllSubscriptionSQL(){
        StringBuilder sql = new StringBuilder();
        sql.append("select fnumber ");
        sql.append("from t_evt_subscription ");
        sql.append("where fnumber  like ?");
        return sql.toString();
    }

    /**
     * Copies the subscription settings, but not number or name, which
     * assignNumberFromOldSubscription derives. The two boolean flags are unboxed directly from the
     * source record.
     */
    private void copyFromOldSubscription(DynamicObject dynamicObject){
        DynamicObject event = (DynamicObject)dynamicObject.get(EVENT);
        DynamicObject service = (DynamicObject)dynamicObject.get(SERVICE);
        String serviceconfig = (String)dynamicObject.get(SERVICECONFIG);
        String status = (String)dynamicObject.get(STATUS);
        String condition = (String)dynamicObject.get(CONDITION);
        String executor = (String)dynamicObject.get(EXECUTOR);
        String executorvalue = (String)dynamicObject.get(EXECUTORVALUE);
        String realcondition = (String)dynamicObject.get(REALCONDITION);
        String errorstrategy = (String)dynamicObject.get(ERRORSTRATEGY);
        String notifytext = (String)dynamicObject.get(NOTIFYTEXT);
        String errornotify = (String)dynamicObject.get(ERRORNOTIFY);
        String eventnumber = (String)dynamicObject.get(EVENTNUMBER);
        String servicenumber = (String)dynamicObject.get(SERVICENUMBER);
        boolean isconcurrent = (Boolean)dynamicObject.get(ISCONCURRENT);
        boolean ismodified = (Boolean)dynamicObject.get(ISMODIFIED);

        this.getModel().setValue(EVENT, event);
        this.getModel().setValue(SERVICE, service);
        this.getModel().setValue(SERVICECONFIG, serviceconfig);
        this.getModel().setValue(ISCONCURRENT, isconcurrent);
        this.getModel().setValue(STATUS, status);
        this.getModel().setValue(CONDITION, condition);

        this.getModel().setValue(EXECUTOR, executor);
        this.getModel().setValue(EXECUTORVALUE, executorvalue);
        this.getModel().setValue(REALCONDITION, realcondition);
        this.getModel().setValue(ERRORSTRATEGY, errorstrategy);
        this.getModel().setValue(NOTIFYTEXT, notifytext);
        this.getModel().setValue(ERRORNOTIFY, errornotify);
        this.getModel().setValue(EVENTNUMBER, eventnumber);
        this.getModel().setValue(SERVICENUMBER, servicenumber);
        this.getModel().setValue(ISMODIFIED, ismodified);

    }

    /**
     * Gives a copy the number original+"_copy". If that number is taken, it appends one more than
     * the highest numeric suffix among existing "_copy" numbers. Example: "s1_copy", "s1_copy1",
     * "s1_copy3" and "s1_copy_copy" exist: the empty suffix and the suffix holding "_copy" are
     * skipped, the max is 3, so the result is "s1_copy4". If only "s1_copy" exists, the result is
     * "s1_copy1".
     */
    private void assignNumberFromOldSubscription(DynamicObject dynamicObject){
        String number = (String)dynamicObject.get(NUMBER);
        number = number + COPY;
        QFilter qFilter = new QFilter(NUMBER, "=", number);
        if(QueryServiceHelper.exists(EVT_SUBSCRIPTION, new QFilter[]{qFilter})){
            List<String> allSubscription = getAllSubscription(number);
            int index = 0;
            for(int i = 0;i < allSubscription.size();i++){
                String subscriptionNumber = allSubscription.get(i);
                String subscriptionNumberIndex = subscriptionNumber.substring(number.length());
                if(subscriptionNumberIndex.length() == 0 || subscriptionNumberIndex.contains(COPY)){
                    continue;
                }
                if(StringUtils.isNumeric(subscriptionNumberIndex) && Integer.parseInt(subscriptionNumberIndex) > index){
                    index = Integer.parseInt(subscriptionNumberIndex);
                }
            }
            number = number + (index+1);
            this.getModel().setValue(NUMBER, number);
        }else {
            this.getModel().setValue(NUMBER, number);
        }

    }
}
