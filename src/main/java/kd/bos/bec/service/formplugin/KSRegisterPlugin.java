/*
 * Form plugin for a picker of developer-platform plugin scripts. afterCreateNewData loads every
 * ide_pluginscript record into the entryentity grid, one row per script with its class name, name,
 * type label and id. getScriptType turns each numeric script type into a localized label. When OK
 * is pressed, click returns the class name and id of the selected row to the parent and closes the
 * picker.
 */
package kd.bos.bec.service.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.bec.engine.utils.StandardTips;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 选择开发平台插件脚本
 *
 */
public class KSRegisterPlugin extends AbstractFormPlugin {
	
	private static final String BTNOK = "btnok";
	private static final String SCRIPTNUMBER = "scriptnumber";
	private static final String SCRIPTID = "scriptid";
	
	@Override
	public void registerListener(EventObject e) {
		addClickListeners(new String[] {BTNOK});
	}
	
	/**
	 * 获取脚本列表数据
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		ORM orm = ORM.create();
		// 开启多语查询
		orm.hint().setLoadMultiLang(true);
		// 查询插件脚本
		DynamicObjectCollection scripts = orm.query("ide_pluginscript",
				"id,txt_scriptname,cbox_script_type,classname", new QFilter[0]);
		// 逐行填充分录
		int i = 0;
		// Rows are created up front, one per script, so counter i points at the row made for each
		// script in iteration order. No scripts gives an empty grid.
		getModel().batchCreateNewEntryRow("entryentity", scripts.size());
		for (DynamicObject script : scripts) {
			// 设置脚本编码
			getModel().setValue(SCRIPTNUMBER, script.get("classname"), i);
			// 设置脚本名称
			getModel().setValue("scriptname", script.get("txt_scriptname"), i);
			// 设置脚本类型
			int scriptType = script.getInt("cbox_script_type");
			// A type code with no label shows as empty text.
			getModel().setValue("scripttype", getScriptType(scriptType), i);
			// 设置脚本id
			getModel().setValue(SCRIPTID, script.get("id"), i);
			// 循环序号增加
			i++;
		}
		
	}
	
	// 根据类型id获取类型名称
	private String getScriptType(int type) {
		// Codes 1 to 12 map to localized labels; any other code, such as 0 or 13, yields an empty
		// string.
		String scriptType = "";
		switch (type) {
		case 1: // 表单插件
			scriptType = ResManager.loadKDString("表单插件", "KSRegisterPlugin_0", "bos-bec-formplugin", new Object[0]);
			break;
		case 2: // 单据插件
			scriptType = ResManager.loadKDString("单据插件", "KSRegisterPlugin_1", "bos-bec-formplugin", new Object[0]);
			break;
		case 3: // 列表插件
			scriptType = ResManager.loadKDString("列表插件", "KSRegisterPlugin_2", "bos-bec-formplugin", new Object[0]);
			break;
		case 4: // 操作插件
			scriptType = ResManager.loadKDString("操作插件", "KSRegisterPlugin_3", "bos-bec-formplugin", new Object[0]);
			break;
		case 5: // 单元测试插件
			scriptType = ResManager.loadKDString("单元测试插件", "KSRegisterPlugin_4", "bos-bec-formplugin", new Object[0]);
			break;
		case 6: // 工具类脚本
			scriptType = ResManager.loadKDString("工具类脚本", "KSRegisterPlugin_5", "bos-bec-formplugin", new Object[0]);
			break;
		case 7: // 流程插件
			scriptType = ResManager.loadKDString("流程插件", "KSRegisterPlugin_6", "bos-bec-formplugin", new Object[0]);
			break;
		case 8: // web单据api插件
			scriptType = ResManager.loadKDString("web单据API插件", "KSRegisterPlugin_7", "bos-bec-formplugin", new Object[0]);
			break;
		case 9: // 移动端单据插件
			scriptType = ResManager.loadKDString("移动端单据插件", "KSRegisterPlugin_8", "bos-bec-formplugin", new Object[0]);
			break;
		case 10: // 单据转换插件
			scriptType = ResManager.loadKDString("单据转换插件", "KSRegisterPlugin_9", "bos-bec-formplugin", new Object[0]);
			break;
		case 11: // 单据反写插件
			scriptType = ResManager.loadKDString("单据反写插件", "KSRegisterPlugin_10", "bos-bec-formplugin", new Object[0]);
			break;
		case 12: // 打印插件
			scriptType = ResManager.loadKDString("打印插件", "KSRegisterPlugin_11", "bos-bec-formplugin", new Object[0]);
			break;
		default:
			break;
		}
		
		return scriptType;
	}
	
	/**
	 * 选中单行后，返回插件脚本的classname和id
	 */
	@Override
	public void click(EventObject evt) {
		Control c = (Control) evt.getSource();
		if (BTNOK.equals(c.getKey())) {
			EntryGrid entry = getControl("entryentity");
			int[] rows = entry.getSelectRows();
			// With nothing selected a standard hint is shown and the picker stays open.
			if (rows.length <= 0) {
				StandardTips.view(getView()).notSelectRow();
			} else {
				JSONObject obj = new JSONObject();
				// Only the first selected row is returned, even if several are selected.
				// scriptnumber carries the script's class name and scriptid its id.
				obj.put(SCRIPTNUMBER, getModel().getValue(SCRIPTNUMBER, rows[0]));
				obj.put(SCRIPTID, getModel().getValue(SCRIPTID, rows[0]));
				getView().returnDataToParent(obj);
				getView().close();
			}
		}
	}
}
