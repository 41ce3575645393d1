/*
 * Backs a dialog that edits one message notification: the channels, the content, the receivers and
 * the bill link. afterCreateNewData fills the channel combo from enabled msg_channel records and
 * copies the parent's "config" JSON into the model fields. Clicks open sub-forms for content,
 * receivers and the bill link, and closedCallBack writes what each returns back into the fields.
 * The OK button packs the fields into a JSON object, returns it to the parent and closes. The
 * selected channels are kept as one comma-separated string in NOTIFYTYPE, which drives the
 * signal-email visibility and the choice of content editor.
 */
package kd.bos.bec.service.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.bec.util.PluginUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.message.channel.MessageChannelUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 自定义消息内容
 * 
 */
public class AutoMsgPlugin extends AbstractFormPlugin {

    /**
     * Keys of model fields, controls and custom parameters. The same strings are the keys of the
     * JSON read from "config" and of the JSON returned to the parent, so changing one changes that
     * exchange too.
     */
    public static final String MESSAGE = "message"; // 消息模型
    public static final String CONTENT = "content"; // 消息内容
    public static final String TITLE = "title"; // 消息标题
    public static final String NOTIFYTYPE = "notifytype"; // 消息渠道
    public static final String RECEIVER = "receiver"; // 消息接收人
    public static final String RECEIVERVALUE = "receivervalue"; // 消息接收人数据
    public static final String BTNOK = "btnok"; // 确定按钮
    public static final String MASTERID = "masterid"; // 表单主键id
    public static final String EVENTNUMBER = "eventnumber"; // 事件编号
    public static final String ENTITYNUMBER = "entityNumber"; // 表单编号
    public static final String TYPE = "type"; // 表单类型
    public static final String ENTRYENTITY_ALL = "participant_entryentity";// id值
    public static final String IMAGEURL = "participant_picture"; // 图片地址
    public static final String SHOWVALUE = "participant_showvalue";// 控件的显示值，数组
    public static final String VALUE_SHOWTEXTPRE = "participant_showvaluepre"; // row
    public static final String LOGICOTHERCHOOSE = "logicOtherChoose"; // 选择其他
    public static final String SYSNOTICE = "sysnotice"; // 系统通知参数
    public static final String EMAILTITLE = "emailTitle"; // 邮件标题
    public static final String EMAILCONTENT = "emailContent"; // 邮件内容
    public static final String URL = "url"; // url参数
    public static final String URLVALUE = "urlvalue"; // url参数
    public static final String NOTIFY = "notify"; //系统通知信息
    public static final String BATCH = "batch";
    public static final String SIGNALEMAIL = "signalemail";
    public static final String SV_CONTENT = "sv_content";
    /**
     * Custom parameter that is passed on to the receiver form only when the parent supplied it.
     */
    private static final String ISPRESET = "ispreset";

    @Override
    public void registerListener(EventObject e) {
        // Clicks on TITLE and NOTIFYTYPE reach click but match no branch there, so for them only
        // the empty-content check runs.
        this.addClickListeners(BTNOK, SV_CONTENT, TITLE, RECEIVER, NOTIFYTYPE, URL);
    }

    public void afterCreateNewData(EventObject e) {

        // CONTENT holds the stored message JSON; the user sees and edits the readable SV_CONTENT
        // text instead.
        this.getView().setVisible(Boolean.FALSE, CONTENT);

        // 构造通知渠道值
        this.buildChannel();

        FormShowParameter parameter = this.getView().getFormShowParameter();
        // A container host passes InContainer "true", which hides the operate panel.
        if ("true".equals(parameter.getCustomParam("InContainer"))) {
            this.getView().setVisible(Boolean.FALSE, "operatepanel");
        }
        if (parameter.getCloseCallBack() != null && "notifyCloseCallBack".equals(parameter.getCloseCallBack().getActionId())) {
            this.getView().setVisible(Boolean.FALSE, "flexpanelap");
        }

        // The config JSON carries title, content, notifytype, receiver, receivervalue, url,
        // urlvalue, batch and signalemail. A blank config leaves all fields at their defaults.
        String config = parameter.getCustomParam("config");
        if (StringUtils.isNotBlank(config)) {
            JSONObject obj = (JSONObject)JSONObject.parse(config);
            // Without a title, content that PluginUtil.isJSONObject accepts is stored as is and
            // spliced into display text. Plain text is instead wrapped as {content: LocaleString},
            // with the text placed under the current language, while SV_CONTENT gets {content: the
            // raw text}.
            if (obj.get(TITLE) == null) {
                Object msgContent = obj.get(CONTENT);
                if (null != msgContent) {
                    if (PluginUtil.isJSONObject(msgContent)) {
                        this.getModel().setValue(CONTENT, msgContent);
                        this.getModel().setValue(SV_CONTENT,
                            PluginUtil.spliceData(JSONObject.parseObject(msgContent.toString())));
                    } else {
                        ILocaleString content = new LocaleString();
                        content.setItem(Lang.get().toString(), (String)msgContent);
                        JSONObject conObj = new JSONObject();
                        conObj.put(CONTENT, content);
                        JSONObject svConObj = new JSONObject();
                        svConObj.put(CONTENT, msgContent);
                        this.getModel().setValue(CONTENT, conObj);
                        this.getModel().setValue(SV_CONTENT, svConObj);
                    }
                } else {
                    // A missing content clears both fields, so the empty check in click does not
                    // see stale text.
                    this.getModel().setValue(CONTENT, null);
                    this.getModel().setValue(SV_CONTENT, null);
                }
            } else {
                // With a title present, title and content are serialized together, for example
                // {"title":"T","content":"C"}, and that same string goes into both CONTENT and
                // SV_CONTENT.
                Map<String, Object> msgData = new HashMap<String, Object>();
                msgData.put(TITLE, obj.get(TITLE));
                msgData.put(CONTENT, obj.get(CONTENT));
                Object content = SerializationUtils.toJsonString(msgData);
                this.getModel().setValue(CONTENT, content);
                this.getModel().setValue(SV_CONTENT, content);
            }

            // Only configured channels that are currently enabled are kept, in the order of the
            // enabled-channel query, and the result is wrapped in commas. For example, with
            // enabled channels email and sms and a config of "sms,foo", the value becomes ",sms,".
            Map<String, Object> items = this.getEnableChannel();
            Iterator<Entry<String, Object>> it = items.entrySet().iterator();
            StringBuilder notifyType = new StringBuilder();
            String[] arr = null;
            if (obj.get(NOTIFYTYPE) != null) {
                arr = obj.get(NOTIFYTYPE).toString().split(",");
            }
            while (it.hasNext()) {
                Entry<String, Object> entry = it.next();
                if (obj.get(NOTIFYTYPE) != null && arr != null) {
                    if (Arrays.asList(arr).contains(entry.getValue())) {
                        notifyType.append(",").append((String)entry.getValue());
                    }
                }
            }
            // When no configured channel is enabled, NOTIFYTYPE is left untouched instead of being
            // set to an empty string.
            if (notifyType.length() != 0) {
                notifyType.append(",");
                this.getModel().setValue(NOTIFYTYPE, notifyType);
            }
            this.getModel().setValue(RECEIVER, obj.get(RECEIVER));
            this.getModel().setValue(RECEIVERVALUE, obj.get(RECEIVERVALUE));
            this.getModel().setValue(URL, obj.get(URL));
            this.getModel().setValue(URLVALUE, obj.get(URLVALUE));
            this.getModel().setValue(BATCH, obj.get(BATCH));
            this.getModel().setValue(SIGNALEMAIL,obj.get(SIGNALEMAIL));
            // This runs after NOTIFYTYPE is set, so the signal-email field's visibility matches
            // the loaded channels.
            signalEmailButton();
        } else {
            signalEmailButton();
        }

        // 设置确定按钮是否可见
        Long pkValue = (Long)this.getView().getParentView().getModel().getDataEntity().getPkValue();
        if (0L != pkValue) {
            this.getView().setVisible(!PluginUtil.judgePreinsData("evt_subscription", pkValue), "btnok");
        }
    }

    /**
     * Keeps dependent fields consistent. A new URL drops the stale link configuration, clearing
     * the display text clears the stored content, and clearing the receiver clears its data.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if (URL.equals(propertyName)) {
            this.getModel().setValue(URLVALUE, null);
        } else if (SV_CONTENT.equals(propertyName)) {
            // Only the first change row is read; a blank value means the user erased the text.
            String newVal = (String)e.getChangeSet()[0].getNewValue();
            if (StringUtils.isBlank(newVal)) {
                this.getModel().setValue("content", null);
            }
        } else if (RECEIVER.equals(propertyName)) {
            if (StringUtils.isEmpty((String)this.getModel().getValue(RECEIVER))) {
                this.getModel().setValue(RECEIVERVALUE, "");
            }
        }
    }

    /**
     * Shows the SIGNALEMAIL field when at least one selected channel passes
     * PluginUtil.isEmailChannel, and hides it otherwise.
     */
    private void signalEmailButton() {
         String[]  channelArray = getCurrentSelectionChannelArray();
         boolean containEmailChannel = false;
        for (String channel : channelArray) {
            if (PluginUtil.isEmailChannel(channel)) {
                containEmailChannel=true;
            }
        }
        if (containEmailChannel) {
            this.getView().setVisible(true, SIGNALEMAIL);
        }else {
            this.getView().setVisible(false,SIGNALEMAIL);
        }
    }

    /**
     * Split keeps the leading empty element but drops the trailing one. For example, ",sms,email,"
     * gives ["", "sms", "email"]. A null or blank value gives an empty array, so callers can loop
     * without a null check.
     */
    private String[] getCurrentSelectionChannelArray() {
        Object value = this.getModel().getValue(NOTIFYTYPE);
        String[] channelArray = new String[0];
        if (null != value && StringUtils.isNotBlank(value.toString())) {
            channelArray = value.toString().split(",");
        }
        return channelArray;
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        String content = (String)this.getModel().getValue(CONTENT);
        // This check runs before the key dispatch, so content equal to "{}" blocks every button,
        // including receiver and URL. Null content passes this check.
        if ("{}".equals(content)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("消息内容不能为空", "AutoMsgPlugin_0", "bos-bec-formplugin", new Object[0]), 3000);
            return;
        }

        // Collects the fields into the object handed back to the parent.
        if (BTNOK.equals(key)) {
            // 将表单数据放入返回对象
            JSONObject obj = new JSONObject();
            obj.put(RECEIVER, this.getModel().getValue(RECEIVER));
            obj.put(RECEIVERVALUE, this.getModel().getValue(RECEIVERVALUE));
            obj.put(URL, this.getModel().getValue(URL));
            obj.put(CONTENT, content);
            obj.put(URLVALUE, this.getModel().getValue(URLVALUE));
            obj.put(BATCH, this.getModel().getValue(BATCH));
            // Must run before the return; it forces signalemail to false when no email channel is
            // selected.
            updateSignalEmailControl(obj);

            // 如果消息内容有单据链接{billformUrl}，必须要有单据链接url
            String url = (String)this.getModel().getValue(URL);
            // A {billformUrl} placeholder in the content needs a configured bill link URL. Without
            // one, the dialog stays open and nothing is returned.
            if (content != null && content.contains("{billformUrl}") && (StringUtils.isBlank(url))) {
                url = (String)this.getModel().getValue(URL);
                this.getView().showTipNotification(
                    ResManager.loadKDString("需要配置单据链接参数，“消息内容”中的单据链接{billformUrl}才会生效。", "AutoMsgPlugin_1",
                        "bos-bec-formplugin", new Object[0]), 3000);
                return;
            }

            // NOTIFYTYPE is added only after validation passes. returnDataToParent must come
            // before close so the parent receives the data.
            obj.put(NOTIFYTYPE, this.getModel().getValue(NOTIFYTYPE));
            this.getView().returnDataToParent(obj);
            this.getView().close();
        } else if (SV_CONTENT.equals(key)) {
            FormShowParameter selfParameter = this.getView().getFormShowParameter();
            String entityNumber = selfParameter.getCustomParam(ENTITYNUMBER);
            String type = selfParameter.getCustomParam(TYPE);
            // For type "cosmic" an event entity must be chosen first. The tip is shown on the
            // parent view.
            if (entityNumber == null && "cosmic".equals(type)) {
                this.getView().getParentView().showTipNotification(ResManager.loadKDString("请先选中事件实体。", "AutoMsgPlugin_2",
                    "bos-bec-formplugin", new Object[0]), 3000);
                return;
            }
            FormShowParameter parameter = new FormShowParameter();
            String channel = (String)this.getModel().getValue(NOTIFYTYPE);
            // The newshortMsg channel may only be used alone; a mix such as ",newshortMsg,email,"
            // is rejected.
            if (MessageChannelUtils.containsSpecificChannel(channel, "newshortMsg")) {
                if (!MessageChannelUtils.isOnlySepcificChannel(channel, "newshortMsg")) {
                    this.getView().showTipNotification(ResManager.loadKDString("新短信平台仅支持单一渠道发送消息。",
                        "AutoMsgPlugin_7", "bos-bec-formplugin", new Object[0]), 3000);
                    return;
                }
            }
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam(ENTITYNUMBER, entityNumber);
            parameter.setCustomParam("FROM", "MSG");
            parameter.setCustomParam(TYPE, type);
            parameter.setCustomParam("showTitle", true);
            parameter.setCustomParam("value", content);
            parameter.setCustomParam(NOTIFY, selfParameter.getCustomParam(NOTIFY));
            parameter.setCaption(ResManager.loadKDString("消息内容", "AutoMsgPlugin_3", "bos-bec-formplugin", new Object[0]));
            parameter.setCustomParam(EVENTNUMBER, selfParameter.getCustomParam(EVENTNUMBER));
            // The action id becomes "sv_contentCloseCallBack", which closedCallBack matches to
            // store the edited content.
            parameter.setCloseCallBack(new CloseCallBack(this, key + "CloseCallBack"));
            // This is the default editor; the branches below replace it for email, rich-text and
            // SMS-only selections.
            parameter.setFormId("wf_msgcontent");
            // Email alone, or any rich-text channel, opens the email editor. It gets title and
            // content params only when both email keys are missing and both plain keys exist;
            // otherwise the email keys are passed.
            if (MessageChannelUtils.isOnlySepcificChannel(channel, "email")
                || MessageChannelUtils.containsEnableRichTextChannel(channel)) {
                parameter.setFormId("wf_emailcontent");
                Map<String, Object> email = null;
                if (StringUtils.isNotBlank(content)) {
                    email = SerializationUtils.fromJsonString(content, Map.class);
                    if (email.get(EMAILTITLE) == null && email.get(TITLE) != null) {
                        if (email.get(EMAILCONTENT) == null && email.get(CONTENT) != null) {
                            parameter.setCustomParam(EMAILTITLE, email.get(TITLE));
                            parameter.setCustomParam(EMAILCONTENT, email.get(CONTENT));
                        } else {
                            parameter.setCustomParam(EMAILTITLE, email.get(EMAILTITLE));
                            parameter.setCustomParam(EMAILCONTENT, email.get(EMAILCONTENT));
                        }
                    } else {
                        parameter.setCustomParam(EMAILTITLE, email.get(EMAILTITLE));
                        parameter.setCustomParam(EMAILCONTENT, email.get(EMAILCONTENT));
                    }
                    // Renames the keys so the email form can read them. For example,
                    // {"title":"A","content":"B"} becomes {"emailTitle":"A","emailContent":"B"}.
                    // Only quoted keys match, so the values and existing email keys are left as
                    // they are.
                    content = content.replace("\"title\":", "\"emailTitle\":").replace("\"content\":", "\"emailContent\":");
                    parameter.setCustomParam("value", content);
                }

            } else {
                // The SMS-only editor gets the content unchanged under "value", as it was set
                // above.
                if (MessageChannelUtils.isOnlySepcificChannel(channel, "newshortMsg")) {
                    parameter.setFormId("wf_smscontent");
                } else {
                    if (StringUtils.isNotBlank(content)) {
                        // This reverses the email renaming: {"emailTitle":"A","emailContent":"B"}
                        // becomes {"title":"A","content":"B"}, so content written by the email
                        // editor opens in the plain editor.
                        content = content.replace("\"" + EMAILTITLE + "\":", "\"title\":").replace("\"" + EMAILCONTENT + "\":", "\"content\":");

                        parameter.setCustomParam("value", content);
                    }
                }
            }
            this.getView().showForm(parameter);
        } else if (RECEIVER.equals(key)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("evt_participantplugin");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCloseCallBack(new CloseCallBack(this, "participantCloseCallBack"));
            parameter.setCaption(
                ResManager.loadKDString("设置接收人", "AutoMsgPlugin_4", "bos-bec-formplugin", new Object[0]));
            FormShowParameter selfParameter = this.getView().getFormShowParameter();
            parameter.setCustomParam(EVENTNUMBER, selfParameter.getCustomParam(EVENTNUMBER));
            parameter.setCustomParam(ENTITYNUMBER, selfParameter.getCustomParam(ENTITYNUMBER));
            parameter.setCustomParam(TYPE, selfParameter.getCustomParam(TYPE));
            // The saved RECEIVERVALUE is sent under the RECEIVER key so the participant form opens
            // with the current selection.
            parameter.setCustomParam(RECEIVER, this.getModel().getValue(RECEIVERVALUE));
            if (null!=selfParameter.getCustomParam(ISPRESET)) {
                parameter.setCustomParam(ISPRESET, selfParameter.getCustomParam(ISPRESET));
            }
            this.getView().showForm(parameter);
        } else if (URL.equals(key)) {
            // A non-String channel value is treated as "", so the newshortMsg check simply fails
            // for it.
            String channel = getModel().getValue(NOTIFYTYPE)instanceof String ? String.valueOf(getModel().getValue(NOTIFYTYPE)):"";
            if (MessageChannelUtils.containsSpecificChannel(channel, "newshortMsg")) {
                this.getView().showTipNotification(ResManager.loadKDString("新短信平台暂不支持发送单据链接。",
                    "AutoMsgPlugin_8", "bos-bec-formplugin", new Object[0]), 3000);
                return;
            }

            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("evt_billlink_config");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCloseCallBack(new CloseCallBack(this, "billLinkCloseCallBack"));
            parameter.setCaption(
                ResManager.loadKDString("单据链接配置", "AutoMsgPlugin_5", "bos-bec-formplugin", new Object[0]));
            FormShowParameter selfParameter = this.getView().getFormShowParameter();
            // The existing link configuration is passed as "data" so the link form can show it.
            parameter.setCustomParam("data", this.getModel().getValue(URLVALUE));
            parameter.setCustomParam(EVENTNUMBER, selfParameter.getCustomParam(EVENTNUMBER));
            parameter.setCustomParam(ENTITYNUMBER, selfParameter.getCustomParam(ENTITYNUMBER));
            this.getView().showForm(parameter);
        }
    }
    
    /**
     * Same email test as signalEmailButton, but it stops at the first match. It writes false, not
     * the field value, when no email channel is selected, so a hidden, stale checkbox value is
     * never returned.
     */
    private void updateSignalEmailControl(JSONObject obj) {
        boolean containEmailChannel = false;
        for (String currentSelectionChannel : getCurrentSelectionChannelArray()) {
            if (PluginUtil.isEmailChannel(currentSelectionChannel)) {
                containEmailChannel = true;
                break;
            }
        }
        if (!containEmailChannel) {
            obj.put(SIGNALEMAIL, false);
        }else {
            obj.put(SIGNALEMAIL, this.getModel().getValue(SIGNALEMAIL));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        if ((SV_CONTENT + "CloseCallBack").equals(actionId)) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>)event.getReturnData();
            if (map != null) {
                // The returned map is serialized once into the stored JSON and once more, via
                // spliceData, into the display text. A null return, such as closing without
                // confirming, changes nothing.
                Object content = SerializationUtils.toJsonString(event.getReturnData());
                JSONObject obj = JSONObject.parseObject(SerializationUtils.toJsonString(event.getReturnData()));
                this.getModel().setValue(CONTENT, obj.toString());
                this.getModel().setValue(SV_CONTENT, PluginUtil.spliceData(JSONObject.parseObject((String)content)));
            }
        } else if ("participantCloseCallBack".equals(actionId)) {
            // The participant form returns receiver and receivervalue together; both fields are
            // replaced at once.
            JSONObject returnData = (JSONObject)event.getReturnData();
            if (returnData != null) {
                this.getModel().setValue(RECEIVER, returnData.get(RECEIVER));
                this.getModel().setValue(RECEIVERVALUE, returnData.get(RECEIVERVALUE));
            }
        } else if ("billLinkCloseCallBack".equals(actionId)) {
            if (event.getReturnData() != null) {
                JSONObject returnData = (JSONObject)event.getReturnData();
                // When "json" is present, URL takes "link" and URLVALUE takes the serialized json.
                // Otherwise the whole return object is serialized into both fields.
                if (returnData.get("json") != null) {
                    this.getModel().setValue(URL, returnData.get("link"));
                    this.getModel().setValue(URLVALUE, SerializationUtils.toJsonString(returnData.get("json")));
                } else {
                    this.getModel().setValue(URL, SerializationUtils.toJsonString(returnData));
                    this.getModel().setValue(URLVALUE, SerializationUtils.toJsonString(returnData));
                }
            }
        }
    }

    /**
     * Each enabled channel becomes one combo item with its name as the caption and its number as
     * the value, in query order. No enabled channels leaves the combo empty.
     */
    private void buildChannel() {
        Map<String, Object> items = this.getEnableChannel();
        List<ComboItem> comboItems = null; // 消息渠道集合
        ComboItem comboItem = null;
        LocaleString localeString = null;
        Set<Entry<String, Object>> entrySet = items.entrySet();
        comboItems = new ArrayList<ComboItem>(entrySet.size());
        Iterator<Entry<String, Object>> iterator = entrySet.iterator();
        while (iterator.hasNext()) {
            Entry<String, Object> entry = iterator.next();
            comboItem = new ComboItem();
            localeString = new LocaleString();
            localeString.setLocaleValue(entry.getKey());
            comboItem.setCaption(localeString);
            comboItem.setValue(entry.getValue().toString());
            comboItems.add(comboItem);
        }
        ((ComboEdit)this.getControl(NOTIFYTYPE)).setComboItems(comboItems);
    }

    /**
     * Returns enabled msg_channel rows as name to number, skipping the sysnotice channel.
     * LinkedHashMap keeps query order, which sets the order of combo items and of the NOTIFYTYPE
     * string. Two channels with the same name keep only the later number, at the first one's
     * position. A null or empty query gives an empty map.
     */
    private Map<String, Object> getEnableChannel() {
        DynamicObjectCollection channelObjects = QueryServiceHelper.query("msg_channel", "id,name, number",
            new QFilter[] {new QFilter("enable", "=", '1')});
        Map<String, Object> items = new LinkedHashMap<String, Object>();
        if (channelObjects != null) {
            if (channelObjects.size() > 0) {
                for (DynamicObject channelObject : channelObjects) {
                    Object number = channelObject.get("number");
                    String name = channelObject.get("name").toString();
                    if (!SYSNOTICE.equals(number.toString())) {
                        items.put(name, number);
                    }
                }
            }
        }
        return items;
    }

}
