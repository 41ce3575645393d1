/*
 * Collects the subscriptions, deal option and optional multilingual explanation entered in a popup
 * and returns them to the opening form as a map. The OK click reads the fields and rejects missing
 * input. It then calls checkSubscription, which queries evt_abnormalsubs for the chosen ids, and
 * only after that passes does it return the data and close the view. getSubscriptionIds turns the
 * multi-select subscription field into a plain list of ids, and an empty list counts as missing
 * input.
 */
package kd.bos.bec.rule.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;

/**
 * @Description 异常订阅弹窗页面
 */
public class EvtAddAbnomalSubPlugin extends AbstractFormPlugin {
    private static final String BTNOK = "btnok";
    private static final String SUBSCRIPTIONID = "subscriptionid";
    private static final String DEALOPTION = "dealoption";
    private static final String EXPLAIN = "explain";
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTNOK);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if (BTNOK.equals(key)){
            List<Long> subscriptionIds = getSubscriptionIds();
            Object dealOption = this.getModel().getValue(DEALOPTION);
            OrmLocaleValue explain = (OrmLocaleValue)this.getModel().getValue(EXPLAIN);
            // dealOption is tested for null before String.valueOf because String.valueOf(null)
            // yields the text "null", which would pass the emptiness check.
            if (dealOption == null || WfUtils.isEmptyForCollection(subscriptionIds) || WfUtils.isEmpty(String.valueOf(dealOption))){
                this.getView().showTipNotification(ResManager.loadKDString("请录入必录字段。","EvtAddAbnomalSubPlugin_1","bos-bec-formplugin",new Object[0]),3000);
                return;
            }
            // checkSubscription shows its own tip on conflict, so this branch returns without
            // closing and the user can change the selection.
            if (!checkSubscription(String.valueOf(dealOption),subscriptionIds)){
                return;
            }
            Map<String, Object> map = new HashMap<>(2);
            map.put(SUBSCRIPTIONID,subscriptionIds);
            map.put(DEALOPTION,String.valueOf(dealOption));
            // The explain key is always filled: a multilingual value is converted with
            // LocaleString.fromMap, and an absent one becomes an empty LocaleString.
            if (explain != null){
                map.put(EXPLAIN, LocaleString.fromMap(explain));
            }else {
                map.put(EXPLAIN,new LocaleString(""));
            }

            this.getView().returnDataToParent(map);
        }
        // Reached after the data has been returned and for any other clicked control; the
        // validation branches above return earlier, which keeps the popup open.
        this.getView().close();
        super.click(evt);
    }

    /**
     * @Description 检查订阅编码是否已经异常订阅表中记录，重复记录
     * @Param [dealOption, subscriptionIds]
     * @return boolean
     **/
    private boolean checkSubscription(String dealOption, List<Long> subscriptionIds) {
        DynamicObjectCollection evtSubscriptions = QueryServiceHelper.query("evt_abnormalsubs",
                "id,subscriptionid,substate,subscriptionnumber", new QFilter[]{
                        new QFilter("subscriptionId", "in", subscriptionIds)
                });
        // A null or empty result means no selected subscription is already recorded, so the check
        // passes.
        if (evtSubscriptions != null && evtSubscriptions.size() != 0) {
            StringJoiner subNumbers = new StringJoiner(",");
            for (DynamicObject dynamicObject : evtSubscriptions) {
                // When suspending, records whose substate is "2" are not conflicts; for example,
                // records in states 1 and 2 under suspendSub list only the state-1 number.
                if ("suspendSub".equals(dealOption) && "2".equals(dynamicObject.getString("substate"))) {
                    continue;
                }
                subNumbers.add(dynamicObject.getString("subscriptionnumber"));
            }
            // A non-empty joiner means at least one conflicting subscription number was collected,
            // and all of them appear in one tip.
            if (subNumbers.length() > 0) {
                this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("编码为[%s]的订阅已经在异常订阅列表中记录，无法新增，请先恢复异常订阅或重新选择事件订阅。","EvtAddAbnomalSubPlugin_2","bos-bec-formplugin",new Object[0]), subNumbers ), 3000
                );
                return false;
            }
        }
        return true;
    }

    private List<Long> getSubscriptionIds(){
        List<Long> result = new ArrayList<>(10);
        Object value = this.getModel().getValue(SUBSCRIPTIONID);
        // A null field value leaves the list empty.
        Optional.ofNullable(value).ifPresent((obj)->{
            ((DynamicObjectCollection)obj).forEach((o)->{
                // Each entry of the multi-select field holds the referenced subscription under
                // fbasedataid, and its id is taken from there.
                DynamicObject sub = o.getDynamicObject("fbasedataid");
                result.add(sub.getLong("id"));
            });
        });
        return result;
    }
}
