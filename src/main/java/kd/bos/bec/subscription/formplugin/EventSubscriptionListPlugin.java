/*
 * Runs the event subscription list page: it sets the caption, checks the selection before toolbar
 * actions, and keeps the event engine caches in step with changes to subscriptions. Delete works
 * in two steps. itemClick on the delete button saves each selected row's event number in the page
 * cache under PREDELETESUBSCRIPTIONS, and afterDoOperation for "delete" reads that back, removes
 * rule-shield rows and evicts caches for the successfully deleted ids only. Enable and disable
 * both go through enableOrDisableEvent, which evicts caches and, on enable, warns about referenced
 * users who are disabled or forbidden. Copy opens the subscription form in a new tab and refreshes
 * the list when that tab closes.
 */
package kd.bos.bec.subscription.formplugin;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.engine.utils.StandardTips;
import kd.bos.bec.util.PluginUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.engine.WfDBUtils;

/**
 * Implements ClickListener besides extending the list plugin, so toolbar clicks reach
 * beforeItemClick and itemClick, while results of finished operations reach afterDoOperation.
 */
public class EventSubscriptionListPlugin extends AbstractListPlugin implements ClickListener {

    /**
     * Shared by all instances; used for failures while reading person settings during enable.
     */
    private static Log logger = LogFactory.getLog(EventSubscriptionListPlugin.class);

    /**
     * Action id of the close callback that openModelWindow registers; closedCallBack compares
     * against it to decide whether to refresh the list.
     */
    public final static String COPY_SUBSCRIPTION = "copySubscription";

    /**
     * Page-cache key for a JSON map from subscription id (as a string) to its event number.
     * itemClick writes it before a delete, and afterDoOperation reads it and then removes it.
     */
    public final static String PREDELETESUBSCRIPTIONS = "PreDeleteSubscriptions";

    public final static String PREENABLESUBSCRIPTIONS = "PreEnableSubscriptions";

    /**
     * Field holding a subscription's event number. The part before the first dot picks which
     * cached event group gets evicted.
     */
    public static final String EVENTNUMBER = "eventnumber";

    /**
     * Key of the delete toolbar item: itemClick checks it, and a "refresh" operation enables it.
     */
    public static final String BARDELETE = "bardelete";

    public static final String DUPLICATE = "duplicate";
    /**
     * 查询事件执行任务
     */
    public static final String BAR_QUERYEVTJOB = "bar_queryevtjob";
    /**
     * 查询死信任务
     */
    public static final String BAR_QUERYEVTDEADLETTERJOB = "bar_queryevtdeadletterjob";
    /**
     * 查询事件执行任务
     */
    public static final String OPERATE_QUERYEVTJOB = "queryevtjob";
    /**
     * 查询死信任务
     */
    public static final String OPERATE_QUERYEVTDEADLETTERJOB = "queryevtdeadletterjob";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e){
        // The event source is the show parameter of the list being opened, so the caption must be
        // set here, before the form is shown, to take effect.
        FormShowParameter showParameter = (FormShowParameter)e.getSource();
        showParameter.setCaption(ResManager.loadKDString("事件订阅",
                "EventSubscriptionListPlugin_0", "bos-bec-formplugin", new Object[0]));
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        PluginUtil.eventNumberViewRepair();
    }

    @Override
    public void listRowClick(ListRowClickEvent evt){
        ListSelectedRowCollection selectedRows = evt.getListSelectedRowCollection();
        // 判断是否是预置事件类型
        PluginUtil.judgePreinsData(selectedRows, this, "evt_subscription");

    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // The selection is checked here, before the operation runs, because cancelling at this
        // stage stops the operation and afterDoOperation is never reached.
        IListView listView = (IListView)this.getView();
        ListSelectedRowCollection selectedRowCollection = listView.getSelectedRows();
        String btnKey = evt.getItemKey();
        // Both query buttons are cancelled unless exactly one row is selected, because
        // afterDoOperation opens the job list for rows.get(0) only.
        if(BAR_QUERYEVTJOB.equals(btnKey)||BAR_QUERYEVTDEADLETTERJOB.equals(btnKey)){
            // A null or empty selection gets the "no row selected" tip. Selecting, say, three rows
            // gets the multi-row tip with the count 3.
            if (selectedRowCollection == null || selectedRowCollection.isEmpty()) {
                StandardTips.view(listView).notSelectRow();
                evt.setCancel(true);
            } else if (selectedRowCollection.size() > 1){
                StandardTips.view(listView).selectMultiRow(selectedRowCollection.size());
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // The snapshot must be taken before the delete runs: once the rows are gone they can no
        // longer be queried for their event numbers.
        if (BARDELETE.equals(key)) {
            // 事件数据被删除之前， 先清除订阅的数据缓存
            // 获取需要删除的数据
            ListView view = (ListView) this.getView();
            ListSelectedRowCollection rows = view.getSelectedRows();
            // With nothing selected no snapshot is written, so the later delete handling finds no
            // cached JSON and evicts nothing by group.
            if(rows.isEmpty()){
                return;
            }
            // Collects the primary keys for one IN query. For example, selected rows 101 and 102
            // give the filter id in (101, 102).
            Object[] pkArr = new Object[rows.size()];
            for (int i = 0; i < rows.size(); i++) {
                pkArr[i] = rows.get(i).getPrimaryKeyValue();
            }
            DynamicObjectCollection preDeleteDatas = QueryServiceHelper.query("evt_subscription",
                    "id,eventnumber", new QFilter("id", "in", pkArr).toArray());
            // Keys are stored with getString("id"), so they are strings. After the JSON round
            // trip, afterDoOperation looks them up with String.valueOf(pk) to match.
            Map<String, String> preDeleteSubscriptions = new HashMap<>(preDeleteDatas.size());
            for (DynamicObject d : preDeleteDatas) {
                preDeleteSubscriptions.put(d.getString("id"), d.getString(EVENTNUMBER));
            }
            // Saved as a JSON string so it stays in the page cache between this click and the
            // later afterDoOperation call of the same page.
            this.getPageCache().put(PREDELETESUBSCRIPTIONS,
                    SerializationUtils.toJsonString(preDeleteSubscriptions));
        } else if (DUPLICATE.equals(key)) {
            this.duplicateModel();
        }
    }

    private void deleteRuleRelaData(List pkList) {
        String sql = "DELETE FROM T_EVT_RULESHIELDSUBS WHERE FSUBSCRIPTIONID in ( ? ) ;";
        WfDBUtils.executeBatchDeleteByIn(sql, pkList, 500, true);
    }

    /**
     * 复制克隆页面功能
     */
    private void duplicateModel() {
        // Reads the current user id from the request context as a long and checks one specific
        // permission on evt_subscription. Without it, an error notification is shown and nothing
        // else happens.
        if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
                "0P2FWW95+QU6", "evt_subscription", "47156aff000000ac")) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("您没有“事件订阅”的“新增”权限，请联系管理员。", "BusinessSubscriptionModelPlugin_16",
                            "bos-bec-formplugin", new Object[0]));
            return;
        }

        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        // Only a selection of exactly one row goes on to open the copy form; zero rows or several
        // rows only produce a tip.
        if (rows != null && !rows.isEmpty()){  //判断是否选中了订阅数据
            if (rows.size() > 1) {
                StandardTips.view(this.getView()).selectMultiRow(rows.size());
            } else {
                // The primary key is cast to Long here, so this path expects numeric subscription
                // ids.
                Long id = (Long) rows.get(0).getPrimaryKeyValue();
                openModelWindow("evt_subscription",id);
            }
        } else {
            StandardTips.view(this.getView()).notSelectRow();
        }
    }

    /**
     * 以复制模式打开订阅页面，并充填基础信息
     */
    private void openModelWindow(String formId, Object id) {
        // The custom parameters "type" = "copy" and "pkid" tell the opened subscription form that
        // it is in copy mode and which row to copy from; the form opens as a new main tab.
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("type", "copy");
        // With a null id no pkid parameter is set, so the opened form gets only the copy mode
        // flag.
        if (id != null) {
            parameter.setCustomParam("pkid", id);
        }
        // The callback tagged COPY_SUBSCRIPTION makes closedCallBack reload the list once the copy
        // tab closes, so the newly saved copy appears.
        CloseCallBack callBack = new CloseCallBack(this, COPY_SUBSCRIPTION);
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String callBackID = event.getActionId();
        // Only the copy callback triggers a refresh; any other callback id is ignored.
        if (COPY_SUBSCRIPTION.equals(callBackID)) {
            this.refresh();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String key = evt.getOperateKey();
        if ("delete".equals(key)) {
            // Only ids whose delete succeeded are used. When the list is null or empty the method
            // returns early and the PREDELETESUBSCRIPTIONS snapshot stays in the page cache.
            List<Object> savedPks = evt.getOperationResult().getSuccessPkIds();
            if (savedPks == null || savedPks.size() < 1) {
                return;
            }
            // The rule-shield links go only for the subscriptions that were deleted.
            deleteRuleRelaData(savedPks);
            // 清除缓存数据
            Set<String> entityNumberSet = new HashSet<>();
            List<String> eventNumList = new ArrayList<>();
            // The snapshot from itemClick supplies event numbers for rows that can no longer be
            // queried, because they are deleted by now.
            String preDeleteSubscriptionsJson = this.getPageCache().get(PREDELETESUBSCRIPTIONS);
            if (PluginUtil.isNotEmpty(preDeleteSubscriptionsJson)){
                Map<String, String> preDeleteDatas =
                        (Map<String, String>) SerializationUtils.fromJsonString(preDeleteSubscriptionsJson, Map.class);
                for (Object pk : savedPks) {
                    String evtNumber = preDeleteDatas.get(String.valueOf(pk));
                    eventNumList.add(evtNumber);
                    // Groups the cache eviction by the text before the first dot. For example,
                    // "abc.saved" evicts group "abc", while a number without a dot, such as
                    // "login", evicts "defaultGroup".
                    if (evtNumber.contains(".")) {
                        entityNumberSet.add(evtNumber.split("\\.")[0]);
                    } else {
                        entityNumberSet.add("defaultGroup");
                    }
                }
            }

            // The set evicts each group once, however many deleted subscriptions share it; the
            // per-event subscription and event maps are then cleared by the full list of event
            // numbers.
            if (!entityNumberSet.isEmpty()) {
                Iterator<String> iterator = entityNumberSet.iterator();
                while (iterator.hasNext()) {
                    EvtCacheHelper.removeCacheEvent(iterator.next());
                }
            }
            EvtCacheHelper.removeCacheSubscriptionMap(eventNumList);
            EvtCacheHelper.removeCacheEventMap(eventNumList);
            // Dropping the snapshot keeps a later delete on this page from reading event numbers
            // left over from this one.
            this.getPageCache().remove(PREDELETESUBSCRIPTIONS);
        } else if ("enable".equals(key)) { //启用
            enableOrDisableEvent(evt,true);
        } else if ("disable".equals(key)) { //禁用
            enableOrDisableEvent(evt,false);
        }else if ("refresh".equals(key)) { //刷新
            // After a list refresh, the delete toolbar item is explicitly set to enabled.
            this.getView().setEnable(Boolean.TRUE, new String[]{BARDELETE});
        }else if (OPERATE_QUERYEVTJOB.equals(key)){
            ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
            // Taking rows.get(0) relies on beforeItemClick, which cancels this operation unless
            // exactly one row is selected.
            ListSelectedRow selectedRow = rows.get(0);
            Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
            // Opens the job list filtered by executionId equal to the selected subscription's
            // primary key, in a new main tab.
            QFilter qFilter = new QFilter("executionId","=",primaryKeyValue);
            FormShowParameter formShowParameter  = createListShowParameter("evt_job",qFilter);
            this.getView().showForm(formShowParameter);
        }else if (OPERATE_QUERYEVTDEADLETTERJOB.equals(key)){
            ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
            ListSelectedRow selectedRow = rows.get(0);
            Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
            // Same as the job query above, but the filtered list opened is the dead-letter job
            // list.
            QFilter qFilter = new QFilter("executionId","=",primaryKeyValue);
            FormShowParameter formShowParameter  = createListShowParameter("evt_deadletterjob",qFilter);
            this.getView().showForm(formShowParameter);
        }

    }

    /**
     * Builds a list show parameter for the given entity, opened as a new main tab. Each filter is
     * passed to setFilter in turn; the callers in this class pass exactly one filter. A null array
     * means no filter parameter is set at all.
     */
    private FormShowParameter createListShowParameter(String entityNumber, QFilter ... qFilters) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entityNumber);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if(qFilters != null) {
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            for (QFilter qFilter : qFilters) {
                listFilterParameter.setFilter(qFilter);
            }
            parameter.setListFilterParameter(listFilterParameter);
        }
        return parameter;
    }
    /**
     * 启用或禁用事件订阅后清除缓存，启用时提示已禁用的相关人员
     */
    private void enableOrDisableEvent(AfterDoOperationEventArgs evt, boolean enable){
        // Uses the same success-only id list as delete. Rows whose enable or disable failed are
        // neither evicted from the cache nor checked for users.
        List<Object> savedPks = evt.getOperationResult().getSuccessPkIds();
        if (savedPks == null || savedPks.size() < 1) {
            return;
        } else {
            // Reads the current rows again, because enable and disable leave the rows in place, so
            // their event numbers and person settings can still be queried.
            DynamicObjectCollection savedSubscriptions = QueryServiceHelper.query("evt_subscription",
                    "id,eventnumber,name,number,executorvalue,serviceconfig,errornotify", new QFilter("id", "in", savedPks).toArray());
            // 清除缓存数据
            if (savedSubscriptions == null || savedSubscriptions.size() < 1) {
                return;
            } else {
                Set<String> entityNumberSet = new HashSet<>();
                List<String> eventNumList = new ArrayList<>(4);
                List<String> details =  new ArrayList<>(10);
                Set<Long> userIdsSet = new HashSet<>(10);
                // 订阅人Map
                Map<String, Map<String, Set<Long>>> savedSubscriptionMap = new HashMap<>(savedSubscriptions.size());
                for (DynamicObject o : savedSubscriptions) {
                    //启用时收集订阅涉及的人员
                    if (enable){
                        // The try covers only the collection of people for one subscription. If
                        // parsing fails, the error is logged and that subscription's people are
                        // skipped, but its cache eviction below still runs.
                        try {
                            Map<String, Set<Long>> setMap = new HashMap<>(3);
                            // For example, name "Order sync" and number "SUB001" give the label
                            // "Order sync（SUB001）", with full-width parentheses.
                            String key = o.getString("name") + "（" + o.get("number") + "）";
                            String executorValue = o.getString("executorvalue");////从数据库查看执行人 ,"[{"selectedType":"person","value":"123"},{"selectedType":"diyPerson","value":""}]"
                            String serviceConfig = o.getString("serviceconfig");// 消息接收人 ,“{"receivervalue":“[{"selectedType":"person","value":"1,1,1"},{"selectedType":"diyPerson","value":""}]","receivertype":"multiPerson","receiverkey":""}”
                            String errorNotify = o.getString("errornotify");//服务失败时通知 ,
                            Set<Long> executorValueSet = new HashSet<>(1);
                            Set<Long> receiverValueSet = new HashSet<>(10);
                            Set<Long> errorNotifySet = new HashSet<>(10);
                            // serviceconfig and errornotify have the same nested receivervalue
                            // layout, so both go through parsePersonConfig. A null result, from a
                            // JSON error, leaves that role out of the map.
                            if(StringUtils.isNotEmpty(serviceConfig)){
                                Set<Long> personsSet = parsePersonConfig(serviceConfig);
                                if (personsSet != null){
                                    receiverValueSet.addAll(personsSet);
                                    userIdsSet.addAll(personsSet);
                                    setMap.put("receiverValueSet", receiverValueSet);
                                }
                            }
                            if(StringUtils.isNotEmpty(executorValue)){
                                // Unlike the receivers, each executor "person" entry is parsed as
                                // a single long, with no comma split. A non-numeric value throws,
                                // and the catch below skips the rest of this subscription.
                                List<Map<String, String>> persons = SerializationUtils.fromJsonString(executorValue, List.class);
                                if (persons != null && persons.size()>0){
                                    for (Map<String, String> person : persons) {
                                        if (StringUtils.equals("person", person.get("selectedType"))
                                                && StringUtils.isNotEmpty(person.get("value"))) {
                                            executorValueSet.add(Long.parseLong(person.get("value")));
                                        }
                                    }
                                }
                                setMap.put("executorValueSet", executorValueSet);
                                userIdsSet.addAll(executorValueSet);
                            }
                            if (StringUtils.isNotEmpty(errorNotify)){
                                Set<Long> personsSet = parsePersonConfig(errorNotify);
                                if (personsSet != null){
                                    errorNotifySet.addAll(personsSet);
                                    userIdsSet.addAll(personsSet);
                                    setMap.put("errorNotifySet", errorNotifySet);
                                }
                            }
                            if (userIdsSet != null && userIdsSet.size() > 0){
                                savedSubscriptionMap.put(key, setMap);
                            }
                        } catch (Exception e){
                            logger.error("kd.bos.bec.subscription.formplugin.EventSubscriptionListPlugin.enableOrDisableEvent", e);
                        }
                    }
                    // This uses the same group-by-prefix eviction as the delete path, and it runs
                    // for both enable and disable.
                    String evtNumber = o.getString(EVENTNUMBER);
                    eventNumList.add(evtNumber);
                    if (evtNumber.contains(".")) {
                        entityNumberSet.add(evtNumber.split("\\.")[0]);
                    } else {
                        entityNumberSet.add("defaultGroup");
                    }
                }

                if (!entityNumberSet.isEmpty()) {
                    Iterator<String> iterator = entityNumberSet.iterator();
                    while (iterator.hasNext()) {
                        EvtCacheHelper.removeCacheEvent(iterator.next());
                    }
                }
                EvtCacheHelper.removeCacheSubscriptionMap(eventNumList);
                EvtCacheHelper.removeCacheEventMap(eventNumList);

                // 校验涉及到的用户 表bos_user
                Map<Long, DynamicObject> userInfoMap = new HashMap<>();
                if (enable) {
                    // One query covers the users of all saved subscriptions together, rather than
                    // one query per subscription.
                    if (userIdsSet.size() > 0) {
                        QFilter filter = new QFilter("id", "in", userIdsSet);
                        QFilter[] filters = { filter };
                        DynamicObjectCollection userInfos = QueryServiceHelper.query("bos_user",
                                "id,enable,name,number,isforbidden", filters);
                        if (userInfos != null && userInfos.size() > 0) {
                            for (DynamicObject userInfo : userInfos) {
                                boolean userenable = userInfo.getBoolean("enable");// 用户状态
                                boolean forbidden = userInfo.getBoolean("isforbidden");// 使用状态
                                if(!userenable || forbidden){//禁用
                                    userInfoMap.put(userInfo.getLong("id"), userInfo);
                                }
                            }
                        }
                    }

                    // Both variables keep the last formatted values. The single-detail case below
                    // relies on info holding the only message that was built.
                    String userStr = "";
                    String info = "";
                    if (savedSubscriptionMap != null && savedSubscriptionMap.size() > 0) {
                        for (Map.Entry<String, Map<String, Set<Long>>> entry : savedSubscriptionMap.entrySet()) {
                            Map<String, Set<Long>> useMaps = entry.getValue();
                            if(useMaps != null && useMaps.size()>0){
                                // The three branches have the same shape and differ only in the
                                // message text: receiver, executor or failure-notify person.
                                for (Map.Entry<String, Set<Long>> roleEntry : useMaps.entrySet()) {
                                    if(StringUtils.equals("receiverValueSet",roleEntry.getKey())){
                                        Set<Long> useSets = roleEntry.getValue();
                                        if(useSets != null && useSets.size() > 0){
                                            for(Long userId : useSets){
                                                DynamicObject userInfo = userInfoMap.get(userId);
                                                if(userInfo != null){
                                                    userStr = userInfo.getString("name") + "（" + userInfo.get("number") + "）";
                                                    info = String.format(
                                                            ResManager.loadKDString("“%1$s”存在消息接收人“%2$s”",
                                                                    "EventSubscriptionListPlugin_1",
                                                                    "bos-bec-formplugin", new Object[0]),
                                                            entry.getKey(), userStr);
                                                    details.add(
                                                            String.format(ResManager.loadKDString(
                                                                            "%s使用状态已禁用或用户状态已禁用；\r\n", "WorkflowRoleListPlugin_4",
                                                                            "bos-wf-formplugin", new Object[0]),
                                                                    info));
                                                }
                                            }
                                        }
                                    } else if(StringUtils.equals("executorValueSet",roleEntry.getKey())){
                                        Set<Long> useSets = roleEntry.getValue();
                                        if(useSets != null && useSets.size() > 0){
                                            for(Long userId : useSets){
                                                DynamicObject userInfo = userInfoMap.get(userId);
                                                if(userInfo != null){
                                                    userStr = userInfo.getString("name") + "（" + userInfo.get("number") + "）";
                                                    info = String.format(
                                                            ResManager.loadKDString("“%1$s”存在服务执行人“%2$s”",
                                                                    "EventSubscriptionListPlugin_2",
                                                                    "bos-bec-formplugin", new Object[0]),
                                                            entry.getKey(), userStr);
                                                    details.add(
                                                            String.format(ResManager.loadKDString(
                                                                            "%s使用状态已禁用或用户状态已禁用；\r\n", "WorkflowRoleListPlugin_4",
                                                                            "bos-wf-formplugin", new Object[0]),
                                                                    info));
                                                }
                                            }
                                        }
                                    } else if(StringUtils.equals("errorNotifySet",roleEntry.getKey())){
                                        Set<Long> useSets = roleEntry.getValue();
                                        if(useSets != null && useSets.size() > 0){
                                            for(Long userId : useSets){
                                                DynamicObject userInfo = userInfoMap.get(userId);
                                                if(userInfo != null){
                                                    userStr = userInfo.getString("name") + "（" + userInfo.get("number") + "）";
                                                    info = String.format(
                                                            ResManager.loadKDString("“%1$s”存在失败时通知“%2$s”",
                                                                    "EventSubscriptionListPlugin_3",
                                                                    "bos-bec-formplugin", new Object[0]),
                                                            entry.getKey(), userStr);
                                                    details.add(
                                                            String.format(ResManager.loadKDString(
                                                                            "%s使用状态已禁用或用户状态已禁用；\r\n", "WorkflowRoleListPlugin_4",
                                                                            "bos-wf-formplugin", new Object[0]),
                                                                    info));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // When exactly one message was added, info is its text without the
                        // "disabled" suffix. The tip below supplies its own wording around it, so
                        // the same phrase does not appear twice.
                        if (details.size() == 1) {
                            details.set(0, info);
                        }
                    }
                }
                // One message becomes a tip notification, and several become a batch dialog. In
                // both cases the isshowmessage option set to "false" keeps the operation from
                // showing its own result message.
                if(details != null && details.size() == 1){
                    ((FormOperate)evt.getSource()).getOption().setVariableValue("isshowmessage", "false");
                    this.getView().showTipNotification(
                            String.format(
                                    ResManager.loadKDString("%s已禁用，启用后当前设置可能未生效，请谨慎操作。", "WorkflowRoleListPlugin_6",
                                            "bos-wf-formplugin", new Object[0]),
                                    details.get(0)));
                } else if(details != null && details.size() > 1){
                    ((FormOperate)evt.getSource()).getOption().setVariableValue("isshowmessage", "false");
                    String title = ResManager.loadKDString("存在人员数据被禁用，请谨慎操作。", "WorkflowDelegateSettingListPlugin_28",
                            "bos-wf-formplugin", new Object[0]);
                    StringBuilder tail = new StringBuilder();
                    for (String detail : details) {
                        tail.append(detail);
                    }
                    // Each detail ends in "\r\n"; these line breaks become HTML "</br>" breaks so
                    // every detail shows on its own line in the batch dialog.
                    StandardTips.view(this.getView()).batchOptionMsg(title, tail.toString().replaceAll("\r\n", "</br>"));
                }
            }
        }
    }

    /**
     * @description 根据数据库内容解析人员信息
     */
    private Set<Long> parsePersonConfig(String serviceConfig){
        // Reads the outer JSON object. The receivervalue field holds a JSON array encoded as text,
        // so it is read with asText and parsed a second time into a list of maps.
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode jsonNode = objectMapper.readTree(serviceConfig);
            String receivervalue = "";
            Set<Long> personSet = new HashSet<>(10);
            // If receivervalue is missing or empty, the result is an empty set, not null; null is
            // returned only when the outer JSON fails to parse.
            if (jsonNode.get("receivervalue") != null) {
                receivervalue = jsonNode.get("receivervalue").asText();   ////[{"selectedType":"person","value":"111,222,333"},{"selectedType":"diyPerson","value":"111,222,333"}]
                if (StringUtils.isNotEmpty(receivervalue)) {
                    List<Map<String, String>> persons = SerializationUtils.fromJsonString(receivervalue, List.class);
                    if (persons != null && persons.size()>0){
                        for (Map<String, String> person : persons) {
                            if (StringUtils.equals("person", person.get("selectedType"))
                                    && StringUtils.isNotEmpty(person.get("value"))) {
                                // Values are comma-separated ids. Entries that are not numbers are
                                // dropped and duplicates collapse, so for example
                                // "111,abc,111,333" yields {111, 333}.
                                String[] personValues = person.get("value").split(",");
                                if (personValues != null && personValues.length>0){
                                    Set<Long> personValuesSet =
                                            Arrays.stream(personValues)
                                                    .map(s -> {
                                                        try {
                                                            return Long.parseLong(s);
                                                        } catch (NumberFormatException e) {
                                                            return null;
                                                        }
                                                    })
                                                    .filter(l -> l != null)
                                                    .collect(Collectors.toSet());
                                    personSet.addAll(personValuesSet);
                                }
                            }
                        }
                    }
                }
            }
            return personSet;
        } catch (JsonProcessingException e){
            logger.error("数据转换格式异常 " + e.getMessage());
            return null;
        }
    }

    /**
     * Clears the selection before reloading, so no row is still marked as selected once the list
     * reloads after a copy.
     */
    private void refresh() {
        IListView view = (IListView) this.getView();
        view.clearSelection();
        view.refresh();
    }

}
