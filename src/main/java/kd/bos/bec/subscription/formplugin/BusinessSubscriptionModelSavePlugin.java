/*
 * After the save operation commits, this plugin reads the event number of each subscription that
 * was saved successfully. For each one it clears the cached event group derived from that number,
 * then the subscription and event map entries for the number itself.
 */
package kd.bos.bec.subscription.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BusinessSubscriptionModelSavePlugin extends AbstractOperationServicePlugIn {

    /**
     * 订阅保存后清除相关的事件及订阅缓存。
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        //操作key
        String key = e.getOperationKey();
        // Other operation keys fall through and leave the caches untouched.
        if ("save".equals(key)) {
            List<Object> savedPks = getOperationResult().getSuccessPkIds();
            if (savedPks == null || savedPks.size() < 1) {
                return;
            }
            DynamicObjectCollection savedSubscriptions = QueryServiceHelper.query("evt_subscription",
                    "id, eventnumber", new QFilter[]{new QFilter("id", "in", savedPks)});
            if (savedSubscriptions == null || savedSubscriptions.size() < 1) {
                return;
            }
            for (DynamicObject subscription : savedSubscriptions) {
                // The group is the text before the first dot, so "abc.save" gives "abc", and
                // "defaultGroup" is used when there is no dot. Caches are cleared once per
                // subscription, so two saved subscriptions on the same event clear the same
                // entries twice.
                String evtNumber = subscription.getString("eventnumber");
                String groupNumber;
                if (evtNumber.contains(".")) {
                    groupNumber = evtNumber.split("\\.")[0];
                } else {
                    groupNumber = "defaultGroup";
                }
                EvtCacheHelper.removeCacheEvent(groupNumber);
                List<String> eventNumList = new ArrayList<>();
                eventNumList.add(evtNumber);
                EvtCacheHelper.removeCacheSubscriptionMap(eventNumList);
                EvtCacheHelper.removeCacheEventMap(eventNumList);
            }

        }
    }
}
