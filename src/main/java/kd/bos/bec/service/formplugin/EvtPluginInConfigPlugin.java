/*
 * Form plugin for a plugin-config form that receives its previous state as the custom param
 * "config", JSON holding value, type and scriptid. The value is itself either a class name or JSON
 * with appid, class and optionally operateparamsconf. afterCreateNewData always puts the
 * handleEvent hint on the class field and unpacks both layers into the model. Unless passoperparam
 * is true, it hides and clears the operation parameters. click and closedCallBack drive the modal
 * operation-parameter sub-form, and propertyChanged keeps appid equal to the chosen app's number.
 */
package kd.bos.bec.service.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bec.util.PluginUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.config.WorkflowNetworkConfigProperties;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class EvtPluginInConfigPlugin extends AbstractFormPlugin {
	
	public static final String CLASS = "class";
	public static final String APPID = "appid";
	public static final String APP = "app";
	public static final String NUMBER = "number";
	public static final String ID = "id";
	// 实体属性名 空列表提示
	public static final String EMPTYTIP = "emptytip";
	// 属性值
	public static final String ITEM = "item";
	// 执行操作传递用户定义的操作参数key
	public static final String OPERATEPARAMSCONF = "operateparamsconf";
	// 执行操作传递用户定义的操作参数 plugin key
	public static final String OPERATEPARAMSCONFPLUGIN = "operateparamsconfplugin";
	/**
	 * EVENTTYPE and TYPE share the text "type": EVENTTYPE is read from this form's show parameter
	 * and passed to the sub-form, while TYPE names the model field filled from config.
	 */
	public static final String EVENTTYPE = "type";
	// 是否传递操作参数
	public static final String PASSOPERPARAM = "passoperparam";
	// scriptid：脚本id
	public static final String SCRIPTID = "scriptid";
	public static final String CONFIG = "config";
	public static final String TYPE = "type";
	public static final String VALUE = "value";
	
	private static final String TIPS = "tips";
	
	private static Log log = LogFactory.getLog(EvtPluginInConfigPlugin.class);
	
	@Override
	public void registerListener(EventObject e) {
		addClickListeners(new String[] {OPERATEPARAMSCONF});
	}
	
	/**
	 * 打开界面时回显插件配置
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		
		FormShowParameter parameter = getView().getFormShowParameter();
		
		// 构建抽象的提示数据
		Map<String, Object> prop = new HashMap<>(), item = new HashMap<>();
		// The empty-list hint is wrapped in a LocaleString here, whereas the other config dialog
		// passes a plain string.
		item.put(EMPTYTIP, new LocaleString(ResManager.loadKDString("插件必须实现kd.bos.bec.api.IEventServicePlugin接口的handleEvent方法", "EvtPluginInConfigPlugin_0", "bos-bec-formplugin", new Object[0])));
		prop.put(TIPS, PluginUtil.createTipsMetadata(WorkflowNetworkConfigProperties.getHandleEventUrl(), ResManager.loadKDString("插件必须实现kd.bos.bec.api.IEventServicePlugin接口的handleEvent方法，详细可查看文档：#{0}", "EvtPluginInConfigPlugin_1", "bos-bec-formplugin", new Object[0])));
		prop.put(ITEM, item);
		getView().updateControlMetadata(CLASS, prop);
		
		// Example: {"value":"x.Y","type":"1","scriptid":"9"} sets class, type and scriptid, and
		// classInfo becomes "x.Y".
		String config = parameter.getCustomParam(CONFIG);
		// 是否传递操作参数
		Boolean passoperparam = parameter.getCustomParam(PASSOPERPARAM);
		String classInfo = null;
		if(PluginUtil.isNotEmpty(config)) {
			try {
				JSONObject obj = (JSONObject) JSONObject.parse(config);
				classInfo = (String) obj.get(VALUE);
				getModel().setValue(CLASS, obj.get(VALUE));
				getModel().setValue(TYPE, obj.get(TYPE));
				getModel().setValue(SCRIPTID, obj.get(SCRIPTID));
			}catch (Exception exception) {
				// A bad config only logs a warning. classInfo stays null, so the branch below sets
				// appid and class to null.
				log.warn("config转换成json失败");
			}
		}
		JSONObject obj = null;
		// Only a value starting with {"appid": and ending with } is unpacked further. Anything
		// else, including a blank value, is kept as the class name with no app id.
		if (classInfo == null || classInfo.trim().length() <= 0 || !classInfo.startsWith("{\"appid\":")
				|| !classInfo.endsWith("}")) {
			getModel().setValue(APPID, null);
			getModel().setValue(CLASS, classInfo);
		} else {
			try {
				obj = (JSONObject) JSONObject.parse(classInfo);
			} catch (Exception ex) {
				getView().showTipNotification(String.format(
						ResManager.loadKDString("解析类解析错误，请重新设置解析类。原因：%s。", "EvtPluginConfigPlugin_3",
								"bos-bec-formplugin", new Object[0]),
						ex), 3000);
			}
			String appid = null;
			Object classObj = null;
			if (obj != null) {
				appid = (String) obj.get(APPID);
				classObj = obj.get(CLASS);
				// 回显 operateparamsconf
				if (passoperparam != null && passoperparam) {
					String operateParamsConf = (String) obj.get(OPERATEPARAMSCONF);
					if (PluginUtil.isNotEmpty(operateParamsConf)) {
						getModel().setValue(OPERATEPARAMSCONF, operateParamsConf);
					}
				}
			}
			// The app is looked up by number to fill the app field, while appid is taken from the
			// JSON text either way.
			if (PluginUtil.isNotEmpty(appid)) {
				DynamicObject appObj = BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp", ID,
						new QFilter[] { new QFilter(NUMBER, "=", appid) });
				getModel().setValue(APP, appObj);
			}
			getModel().setValue(APPID, appid);
			getModel().setValue(CLASS, classObj);
		}
		
		// 不传递操作参数时，隐藏操作参数配置入口并清空
		if(passoperparam == null || passoperparam.booleanValue() != true) {
			getView().setVisible(false, new String[]{OPERATEPARAMSCONF});
			getModel().setValue(OPERATEPARAMSCONF, null);
		}

	}
	
	@Override
	public void click(EventObject evt) {
		Control c = (Control) evt.getSource();
		if (OPERATEPARAMSCONF.equals(c.getKey())) {			
			FormShowParameter parameter = new FormShowParameter();
			// The callback id here is the one closedCallBack checks for.
			parameter.setCloseCallBack(new CloseCallBack(this, OPERATEPARAMSCONF));
			parameter.setFormId("evt_operateparamsconfig");
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setHasRight(true);// 可以编辑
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
			// A null result or the text "empty" keeps the current parameters; any other value is
			// stored as text.
			if (returnData != null) {
				String returnDataStr = returnData.toString();
				if(!"empty".equals(returnDataStr)) {
					getModel().setValue(OPERATEPARAMSCONF, returnData.toString());
				}
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propName = e.getProperty().getName();
		// Choosing an app stores its number as appid, and clearing the app stores null.
		if (APP.equals(propName)) {
			DynamicObject app = (DynamicObject) getModel().getValue(APP);
			if (app == null) {
				getModel().setValue(APPID, null);
			} else {
				getModel().setValue(APPID, app.get(NUMBER));
			}
		}
	}
	
}
