/*
 * Form plugin for a dialog that edits one plugin class setting. afterCreateNewData reads the
 * previous setting from the custom param "class", which is either a plain class name or JSON with
 * appid, class and optionally operateparamsconf. It adds hints to the class field based on the
 * parent form id and loads the values into the model. Picking an app copies its number into appid
 * through propertyChanged. The operation-parameter button opens a modal sub-form whose result
 * closedCallBack writes back, and OK sends confirm()'s JSON to the parent and closes the dialog.
 */
package kd.bos.bec.service.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.util.PluginUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.message.config.WorkflowNetworkConfigProperties;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class EvtPluginConfigPlugin extends AbstractFormPlugin {

	public static final String CLASS = "class";
	public static final String BTNOK = "btnok";
	public static final String BTNCANCEL = "btncancel";
	public static final String APPID = "appid";
	public static final String APP = "app";
	public static final String NUMBER = "number";
	public static final String ID = "id";
	// 实体属性名 空列表提示
	public static final String EMPTYTIP = "emptytip";
	// 属性值
	public static final String ITEM = "item";
	// 提示链接
	public static final String TIPS = "tips";
	// 提示内容
	public static final String TIPSCONTENT = "content";

	private static final String ISPRESET = "ispreset";
	// 执行操作传递用户定义的操作参数 key
	public static final String OPERATEPARAMSCONF = "operateparamsconf";
	// 执行操作传递用户定义的操作参数 plugin key
	public static final String OPERATEPARAMSCONFPLUGIN = "operateparamsconfplugin";
	public static final String EVENTTYPE = "type";

	private static final String PASSOPERPARAM = "passoperparam";

	@Override
	public void registerListener(EventObject e) {
		addClickListeners(new String[] { BTNOK, BTNCANCEL, OPERATEPARAMSCONF });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter parameter = getView().getFormShowParameter();
		String parentFormId = parameter.getParentFormId();
		// Only an explicit text "false" for ispreset under the participant plugin form hides OK; a
		// missing param keeps OK visible. Since only OK returns data, this dialog then hands
		// nothing back.
		if ("evt_participantplugin".equals(parentFormId)
				&& "false".equals(parameter.getCustomParam(ISPRESET))) {// 自定义类型隐藏保存
			getView().setVisible(Boolean.FALSE, new String[] { BTNOK });
		}
		// 执行插件或单据关联配置时隐藏应用面板
		if ("evt_executeplugin".equals(parentFormId) || "evt_billlink_config".equals(parentFormId)) {
			getView().setVisible(Boolean.FALSE, new String[] { "flexpanelap1" });
		}
		// 构建抽象的提示数据
		Map<String, Object> prop = new HashMap<>(1);
		Map<String, String> itemMap = new HashMap<>(1);
		// Each known parent form gets a hover tip with a document link and an empty-list hint,
		// both naming the interface the plugin must implement. Any other parent form gets no hint.
		switch (parentFormId) {
		case "evt_executeplugin":// 执行策略插件
			prop.put(TIPS, PluginUtil.createTipsMetadata(WorkflowNetworkConfigProperties.getHandleEventUrl(),
					ResManager.loadKDString("插件必须实现kd.bos.bec.api.IEventServicePlugin接口的handleEvent方法，详细可查看文档：#{0}",
							"EvtPluginConfigPlugin_6", "bos-bec-formplugin", new Object[0])));
			itemMap.put(EMPTYTIP, ResManager.loadKDString("插件必须实现kd.bos.bec.api.IEventServicePlugin接口的handleEvent方法",
					"EvtPluginConfigPlugin_7", "bos-bec-formplugin", new Object[0]));
			prop.put(ITEM, itemMap);
			getView().updateControlMetadata(CLASS, prop);
			break;
		case "evt_participantplugin":// 参与人插件
			prop.put(TIPS, PluginUtil.createTipsMetadata(WorkflowNetworkConfigProperties.getEvtCalculateUserIdsUrl(),
					ResManager.loadKDString("插件必须实现kd.bos.bec.api.IEventServicePlugin接口的calculateUserIds方法，详细可查看文档：#{0}",
							"EvtPluginConfigPlugin_8", "bos-bec-formplugin", new Object[0])));
			itemMap.put(EMPTYTIP, ResManager.loadKDString("插件必须实现kd.bos.bec.api.IEventServicePlugin接口的calculateUserIds方法",
					"EvtPluginConfigPlugin_9", "bos-bec-formplugin", new Object[0]));
			prop.put(ITEM, itemMap);
			getView().updateControlMetadata(CLASS, prop);
			break;
		// This branch attaches the tip straight to the TextEdit through insertClassTips instead of
		// sending prop, so prop and itemMap stay unused here.
		case "wf_expressionext_edit":
			String tipsContent = ResManager.loadKDString("插件必须实现kd.bos.workflow.engine.rule.ext.IExtExpressionParse接口的parseExpression方法，详细可查看文档：#{0}",
					"EvtPluginConfigPlugin_2", "bos-bec-formplugin", new Object[0]);
			String tipsUrl = WorkflowNetworkConfigProperties.getParseExpressionUrl();
			insertClassTips(tipsContent, tipsUrl);
			break;
		case "bpm_billrelationtype":
			// 构建抽象的提示数据
			prop.put(TIPS, PluginUtil.createTipsMetadata(WorkflowNetworkConfigProperties.getRelationServiceUrl(),
					ResManager.loadKDString("插件必须实现kd.bos.workflow.api.IRelationService接口，详细可查看文档：#{0}",
							"EvtPluginConfigPlugin_10", "bos-bec-formplugin", new Object[0])));
			itemMap.put(EMPTYTIP, ResManager.loadKDString("插件必须实现kd.bos.workflow.api.IRelationService接口",
					"EvtPluginConfigPlugin_11", "bos-bec-formplugin", new Object[0]));
			prop.put(ITEM, itemMap);
			getView().updateControlMetadata(CLASS, prop);
			break;
		default:
			break;
		}
		// 解析原插件配置，设置到界面上
		String config = parameter.getCustomParam(CLASS);// 配置为空、类名或包含appid的json
		JSONObject obj = null;
		boolean configIsEmpty = PluginUtil.isEmpty(config);
		// Only text that begins exactly with {"appid": and ends with } is parsed, e.g.
		// {"appid":"a1","class":"x.Y"}. JSON with another key first, or with a space after the
		// brace, goes to the else branch and is shown whole as the class name.
		if (!configIsEmpty && config.startsWith("{\"appid\":") && config.endsWith("}")) {
			try {
				obj = (JSONObject) JSONObject.parse(config);
			} catch (Exception ex) {
				// A parse failure only shows a 3-second tip. obj stays null, so appid and class
				// below are both set to null.
				getView().showTipNotification(
						String.format(ResManager.loadKDString("解析类解析错误，请重新设置解析类。原因：%s。", "EvtPluginConfigPlugin_3",
								"bos-bec-formplugin", new Object[0]), ex),
						3000);
			}
			String appid = null;
			Object classObj = null;
			if (obj != null) {
				appid = (String) obj.get(APPID);
				classObj = obj.get(CLASS);
			}
			// The app is looked up by its number so the app field can show it. appid is still set
			// from the JSON text below even if no app with that number exists.
			if (PluginUtil.isNotEmpty(appid)) {
				DynamicObject appObj = BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp", ID,
						new QFilter[] { new QFilter(NUMBER, "=", appid) });
				getModel().setValue(APP, appObj);
			}
			// class receives the JSON value as the Object it is, not converted to text.
			getModel().setValue(APPID, appid);
			getModel().setValue(CLASS, classObj);
		} else {
			// Empty config or a plain class name means no app id.
			getModel().setValue(APPID, null);
			getModel().setValue(CLASS, config);
		}
		
		// When passoperparam is absent or not true, the else branch below runs.
		Boolean passoperparam = parameter.getCustomParam(PASSOPERPARAM);
		if (passoperparam != null && passoperparam == true) {
			if (!configIsEmpty) {
				// Reuses the object parsed above when there is one. Otherwise config is parsed
				// here; a plain class name, or JSON already reported above, is no JSON object.
				if(obj == null) {
					try {
						obj = (JSONObject) JSONObject.parse(config);
					} catch (Exception ex) {
						obj = null;
					}
				}
				// Only a JSON object with an operateparamsconf string fills the field; otherwise
				// the field keeps whatever the model holds.
				if(obj != null) {
					String operateParamsConf = (String) obj.get(OPERATEPARAMSCONF);
					if(operateParamsConf != null) {
						getModel().setValue(OPERATEPARAMSCONF, operateParamsConf);
					}
					
				}
				
			}
		}else {
			// Hiding the button leaves no way to open the operation-parameter sub-form from this
			// dialog.
			getView().setVisible(false, new String[]{OPERATEPARAMSCONF});
		}

	}
	
	@Override
	public void click(EventObject evt) {
		Control c = (Control) evt.getSource();
		if (BTNOK.equals(c.getKey())) {
			getView().returnDataToParent(confirm());
			getView().close();
		} else if (OPERATEPARAMSCONF.equals(c.getKey())) {			
			FormShowParameter parameter = new FormShowParameter();
			// The callback id OPERATEPARAMSCONF is what closedCallBack matches to recognise this
			// sub-form's result.
			parameter.setCloseCallBack(new CloseCallBack(this, OPERATEPARAMSCONF));
			parameter.setFormId("evt_operateparamsconfig");
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setHasRight(true);// 可以编辑
			// The sub-form receives the current parameter text, the event type this dialog itself
			// was opened with, and a fixed marker equal to its own key.
			parameter.setCustomParam(OPERATEPARAMSCONF, getModel().getValue(OPERATEPARAMSCONF));
			parameter.setCustomParam(EVENTTYPE, getView().getFormShowParameter().getCustomParam(EVENTTYPE));
			parameter.setCustomParam(OPERATEPARAMSCONFPLUGIN, OPERATEPARAMSCONFPLUGIN);
			getView().showForm(parameter);
		} 
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		String callBackID = event.getActionId();
		if(OPERATEPARAMSCONF.equals(callBackID)) {	
			Object returnData = event.getReturnData();
			// A null result or the literal text "empty" leaves the current parameters as they are;
			// any other value replaces them through toString.
			if (returnData != null) {
				String returnDataStr = returnData.toString();
				if(!"empty".equals(returnDataStr)) {
					getModel().setValue(OPERATEPARAMSCONF, returnData.toString());
				}
			}
		}
	}

	/**
	 * Builds the JSON returned to the parent. class and appid are always put, even when null,
	 * while operateparamsconf is added only when it is non-empty, so a dialog that never set
	 * parameters returns just the first two keys.
	 */
	public JSONObject confirm() {
		JSONObject obj = new JSONObject();
		obj.put(CLASS, getModel().getValue(CLASS));
		obj.put(APPID, getModel().getValue(APPID));
		if(PluginUtil.isNotEmpty((String)getModel().getValue(OPERATEPARAMSCONF))) {
			obj.put(OPERATEPARAMSCONF, getModel().getValue(OPERATEPARAMSCONF));
		}		
		return obj;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propName = e.getProperty().getName();
		// Keeps appid in step with the app field: choosing an app stores its number, and clearing
		// the app stores null.
		if (APP.equals(propName)) {
			DynamicObject app = (DynamicObject) getModel().getValue(APP);
			if (app == null) {
				getModel().setValue(APPID, null);
			} else {
				getModel().setValue(APPID, app.get(NUMBER));
			}
		}
	}

	/**
	 * @param tipsContent 提示文案
	 * @param tipsUrl     文档链接
	 */
	private void insertClassTips(String tipsContent, String tipsUrl) {
		// Adds a hover text tip with a single help-document link to the class field; the link has
		// index 0 and the url as its code. An empty metadata update for the control is then sent.
		TextEdit classEdit = getView().getControl(CLASS);
		Tips classTips = new Tips();
		classTips.setContent(new LocaleString(tipsContent));
		classTips.setType("text");
		classTips.setTriggerType("hover");
		classTips.setLink(true);
		List<Map<String, Object>> linkData = new ArrayList<>(1);
		Map<String, Object> map = new HashMap<>(1);
		map.put("index", 0);
		map.put("name", ResManager.getLocaleString("帮助文档", "WorkflowTipsUtils_3", "bos-wf-formplugin"));
		map.put("code", tipsUrl);
		linkData.add(map);
		classTips.setLinkData(linkData);
		classEdit.addTips(classTips);
		getView().updateControlMetadata(CLASS, new HashMap<>());
	}
}
