/*
 * Edit form for an event-center exception rule. On Save, beforeDoOperation checks the required
 * fields and refuses records without a primary key. It then calls setExplain, which validates the
 * JSON parameter set for the failureRate and overtime scenes and writes a generated explanation.
 * Finally it stamps the modify date and rejects duplicate shielded subscriptions. Clicking the
 * param field opens evt_ruleparam modally with the current parameters plus the scene, and
 * closedCallBack writes the returned data back into param as JSON, the form the save validation
 * parses. A successful save clears cached rule overtime data, tells the parent view, and closes
 * the form.
 */
package kd.bos.bec.rule.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.engine.devops.rule.RuleUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;

/**
 * 异常事件规则
 *
 */
public class EvtRegulationPlugin extends AbstractFormPlugin {
    private static Log log = LogFactory.getLog(EvtRegulationPlugin.class);
    private static final String CONTROL_NUMBER = "number";
    private static final String CONTROL_NAME = "name";
    private static final String CONTROL_TRIGGERTIME = "triggertime";
    private static final String CONTROL_SCENE = "scene";
    private static final String CONTROL_ERRORLEVEL = "errorlevel";
    private static final String CONTROL_DEALOPTION = "dealoption";
    private static final String CONTROL_MODIFYDATE = "modifyDate";
    private static final String CONTROL_EXPLAIN = "explain";
    private static final String CONTROL_PARAM = "param";


    /**
     * 绑定数据之后事件
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        String number = (String) this.getModel().getValue(CONTROL_NUMBER);
        //超时失败异常规则隐藏这两个工具栏项
        if ("overtimeFailureAbnormal".equalsIgnoreCase(number)) {
            this.getView().setVisible(false, "advconbaritemap");
            this.getView().setVisible(false, "advconbaritemap1");
        }
    }

    /**
     * 保存前的操作事件
     *
     * @param args 保存参数信息
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        // Only Save operations are validated; every other operation passes through untouched.
        if (source instanceof Save){
            String number = (String)this.getModel().getValue(CONTROL_NUMBER);
            Object name = this.getModel().getValue(CONTROL_NAME);
            String triggerTime = (String)this.getModel().getValue(CONTROL_TRIGGERTIME);
            String scene = (String)this.getModel().getValue(CONTROL_SCENE);
            String level = (String)this.getModel().getValue(CONTROL_ERRORLEVEL);
            String dealOption = (String)this.getModel().getValue(CONTROL_DEALOPTION);
            // name is read as an Object, possibly a multilingual value, so its emptiness is judged
            // on toString().
            if (WfUtils.isEmpty(number) || WfUtils.isEmpty(triggerTime)
                    || WfUtils.isEmpty(scene) || WfUtils.isEmpty(level)
                    || WfUtils.isEmpty(dealOption) || name == null || WfUtils.isEmpty(name.toString())){
                this.getView().showTipNotification(ResManager.loadKDString("请录入必录字段。", "EvtRegulationPlugin_1", "bos-bec-formplugin", new Object[0]),3000);
                args.setCancel(Boolean.TRUE);
                return;
            }
            Long pkValue = (Long)this.getModel().getDataEntity().getPkValue();
            // This cancel does not return, so setExplain and the later checks still run and may
            // show their own tips.
            if (WfUtils.isEmpty(pkValue)){
                this.getView().showTipNotification(ResManager.loadKDString("事件中心执行规则仅支持修改。", "EvtRegulationPlugin_2", "bos-bec-formplugin", new Object[0]),3000);
                args.setCancel(Boolean.TRUE);
            }
            //给说明字段赋值
            if (!setExplain(scene, dealOption)){
                args.setCancel(Boolean.TRUE);
            }

            DynamicObjectCollection dyns = this.getModel().getEntryEntity("shieldsubs");
            //给修改日期直接赋值当前时间
            this.getModel().setValue(CONTROL_MODIFYDATE, WfUtils.now());
            if (WfUtils.isEmptyForCollection(dyns)){
                return;
            }
            Set<Long> ruleShieldSubs = new HashSet<>(dyns.size());
            DynamicObject subscription;
            for (DynamicObject dyn : dyns) {
                subscription = dyn.getDynamicObject("subscriptionid");
                ruleShieldSubs.add(subscription.getLong("id"));
            }
            // A set smaller than the row count means two rows reference the same subscription; for
            // example, three rows with ids A, B, A give a set of two.
            if (ruleShieldSubs.size() < dyns.size()){
                this.getView().showTipNotification(ResManager.loadKDString("屏蔽规则的订阅列表有重复数据，请重新选择或删除重复数据。", "EvtRegulationPlugin_3", "bos-bec-formplugin", new Object[0]),3000);
                args.setCancel(Boolean.TRUE);
            }
        }
    }

    /**
     * @Description 设置说明字段
     * @Param [scene, dealOption]
     * @return boolean
     **/
    private boolean setExplain(String scene, String dealOption) {
        // Scenes other than failureRate and overtime skip validation, leave explain unchanged and
        // return true.
        String paramJson = (String)this.getModel().getValue(CONTROL_PARAM);
        if ("failureRate".equals(scene)){
            if (WfUtils.isEmpty(paramJson)){
                this.getView().showTipNotification(ResManager.loadKDString("失败率过高规则参数集不能为空。", "EvtRegulationPlugin_4", "bos-bec-formplugin", new Object[0]),3000);
                return false;
            }
            Map<String, Object> paramMap;
            try{
                paramMap = SerializationUtils.fromJsonString(paramJson, Map.class);
            }catch (Exception ex){
                this.getView().showTipNotification(ResManager.loadKDString("无法解析参数集，参数集必须为JSON格式。", "EvtRegulationPlugin_11", "bos-bec-formplugin", new Object[0]),3000);
                log.error("EvtRegulationPlugin.setExplain is error, errorInfo is :"+WfUtils.getExceptionStacktrace(ex));
                return false;
            }
            if ( paramMap == null ||paramMap.get("failureRate") == null
                    || paramMap.get("baseCount") == null){
                this.getView().showTipNotification(ResManager.loadKDString("失败率过高规则参数集中failureRate、baseCount不能为空。", "EvtRegulationPlugin_5", "bos-bec-formplugin", new Object[0]),3000);
                return false;
            }
            // These sentinels survive a parse failure, which is only logged, so malformed numbers
            // fail the range checks below and get the range tip instead of an error.
            double failureRate = -1.0;
            String failureRateStr = "";
            int baseCount = -1;
            try{
                failureRateStr = paramMap.get("failureRate").toString();
                failureRate = Double.parseDouble(failureRateStr);
                baseCount = Integer.parseInt(paramMap.get("baseCount").toString());
            }catch (Exception ex){
                log.error("EvtRegulationPlugin.setExplain is error, errorInfo is :"+WfUtils.getExceptionStacktrace(ex));
            }
            // The substring starts at the dot, so a length above 3 means more than two decimals:
            // "0.25" gives ".25" (length 3) and passes, while "0.255" gives ".255" (length 4) and
            // fails.
            if (failureRate <= 0 || failureRate > 1
                    || (failureRateStr.contains(".") && failureRateStr.substring(failureRateStr.indexOf(".")).length() > 3)){
                this.getView().showTipNotification(ResManager.loadKDString("失败率过高规则参数集中failureRate必须为0-1之间小数点后不超过两位的小数。", "EvtRegulationPlugin_6", "bos-bec-formplugin", new Object[0]),3000);
                return false;
            }
            // If failureRate parsed but baseCount did not, baseCount keeps -1 and this tip is the
            // one shown.
            if (baseCount <= 0){
                this.getView().showTipNotification(ResManager.loadKDString("参数集中的baseCount必须为大于0的正整数。", "EvtRegulationPlugin_12", "bos-bec-formplugin", new Object[0]),3000);
                return false;
            }
            //设置说明字段
            String explain = RuleUtil.getExplainForFailureRate(paramMap, dealOption);
            this.getModel().setValue(CONTROL_EXPLAIN, explain);
        }else if ("overtime".equals(scene)){
            if (WfUtils.isEmpty(paramJson)){
                this.getView().showTipNotification(ResManager.loadKDString("执行超时规则参数集不能为空。", "EvtRegulationPlugin_7", "bos-bec-formplugin", new Object[0]),3000);
                return false;
            }
            Map<String, Object> paramMap;
            try{
                paramMap = SerializationUtils.fromJsonString(paramJson, Map.class);
            }catch (Exception ex){
                this.getView().showTipNotification(ResManager.loadKDString("无法解析参数集，参数集必须为JSON格式。", "EvtRegulationPlugin_11", "bos-bec-formplugin", new Object[0]),3000);
                log.error("EvtRegulationPlugin.setExplain is error, errorInfo is :"+WfUtils.getExceptionStacktrace(ex));
                return false;
            }
            if (   paramMap == null ||paramMap.get("overtimeDuration") == null
                    || paramMap.get("overtimeRate") == null
                    || paramMap.get("baseCount") == null){
                this.getView().showTipNotification(ResManager.loadKDString("执行超时规则参数集中overtimeDuration、overtimeRate和baseCount不能为空。", "EvtRegulationPlugin_8", "bos-bec-formplugin", new Object[0]),3000);
                return false;
            }
            // Same sentinel pattern as the failureRate branch: a value that fails to parse stays
            // at -1 and is caught by the checks below.
            long overtimeDuration = -1;
            double overtimeRate = -1.0;
            int baseCount = -1;
            String overtimeRateStr = "";
            try{
                // overtimeDuration must be a whole number; "1.5" fails parseLong, the exception is
                // logged, and the duration tip follows.
                overtimeDuration = Long.parseLong(paramMap.get("overtimeDuration").toString());
                overtimeRateStr = paramMap.get("overtimeRate").toString();
                overtimeRate = Double.parseDouble(overtimeRateStr);
                baseCount = Integer.parseInt(paramMap.get("baseCount").toString());
            }catch (Exception ex){
                log.error("EvtRegulationPlugin.setExplain is error, errorInfo is :"+WfUtils.getExceptionStacktrace(ex));
            }
            // The checks run in order, duration, then rate, then baseCount, and only the first
            // failing one shows its tip.
            if (overtimeDuration <= 0){
                this.getView().showTipNotification(ResManager.loadKDString("执行超时规则参数集中overtimeDuration必须为大于0的正整数。", "EvtRegulationPlugin_10", "bos-bec-formplugin", new Object[0]),3000);
                return false;
            }
            // The same two-decimal rule as failureRate applies to overtimeRate, also limited to
            // values above 0 and at most 1.
            if (overtimeRate <= 0 || overtimeRate > 1
                    ||(overtimeRateStr.contains(".") && overtimeRateStr.substring(overtimeRateStr.indexOf(".")).length() > 3)){
                this.getView().showTipNotification(ResManager.loadKDString("执行超时规则参数集中overtimeRate必须为0-1之间小数点后不超过两位的小数。", "EvtRegulationPlugin_9", "bos-bec-formplugin", new Object[0]),3000);
                return false;
            }
            if (baseCount <= 0){
                this.getView().showTipNotification(ResManager.loadKDString("参数集中的baseCount必须为大于0的正整数。", "EvtRegulationPlugin_12", "bos-bec-formplugin", new Object[0]),3000);
                return false;
            }
            String explain = RuleUtil.getExplainForOvertime(paramMap, dealOption);
            this.getModel().setValue(CONTROL_EXPLAIN, explain);
        }
        return true;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        Object source = afterDoOperationEventArgs.getSource();
        // A failed save leaves the cache alone and keeps the form open so the user can correct it.
        if (source instanceof Save && afterDoOperationEventArgs.getOperationResult().isSuccess()){
            //清理缓存中规则相关数据
            EvtCacheHelper.removeRuleOvertimes();
            // The tip goes to the parent view because this view closes on the next line.
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。", "EvtRegulationPlugin_13", "bos-bec-formplugin", new Object[0]));
            this.getView().close();
        }
    }

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(CONTROL_PARAM);


    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (CONTROL_PARAM.equals(key)){
            String paramJson = (String)this.getModel().getValue(CONTROL_PARAM);
            // With an empty param field an empty map is sent; otherwise the existing JSON is
            // parsed so the popup starts from the current values.
            Map<String, Object> paramMap = new HashMap<>(4);
            if (WfUtils.isNotEmpty(paramJson)){
                paramMap  = SerializationUtils.fromJsonString(paramJson, Map.class);
            }
            String scene = (String)this.getModel().getValue(CONTROL_SCENE);
            // The current scene is added to the custom parameters alongside the existing values.
            paramMap.put("scene", scene);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("evt_ruleparam");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParams(paramMap);
            // The action id "param" is the one closedCallBack matches before writing the result
            // back.
            showParameter.setCloseCallBack(new CloseCallBack(this, "param"));
            this.getView().showForm(showParameter);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A blank return, such as a closed popup with no data, leaves the param field unchanged.
        if (StringUtils.isBlank(returnData)) {
            return;
        }

        if ("param".equalsIgnoreCase(actionId)) {
            //获取从参数集页面传回来的数据
            this.getModel().setValue(CONTROL_PARAM,SerializationUtils.toJsonString(returnData));
        }
        super.closedCallBack(closedCallBackEvent);
    }
}
