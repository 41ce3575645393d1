/*
 * Backs a list of event job log records that reads from either the evt_job or the evt_hijob
 * entity. A jobstate filter picks which one: LogDataProvider.getFilters stores the chosen entity
 * number in the page cache under "entityNumber", and getData, getRealCount, the hyperlink handler
 * and the delete path all read it, falling back to evt_hijob. setFilter swaps conditions on the
 * event and handler name fields for id filters resolved from evt_event and evt_subscription.
 * getData then fills those two names into each row by batch lookup. A Donothing operation is
 * handled here as a delete across both entities.
 */
package kd.bos.bec.log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.base.BaseShowParameter;
import kd.bos.bec.engine.utils.StandardTips;
import kd.bos.bec.util.PluginUtil;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.operate.Donothing;
import kd.bos.exception.KDBizException;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListColumnCompareType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.EnableCustomSumEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.workflow.engine.WfUtils;

public class EventLogListPlugin extends AbstractListPlugin implements ClickListener, IConfirmCallBack {

    /**
     * Toolbar item key for opening the business bill of the selected log row; it is registered in
     * registerListener and handled in itemClick.
     */
    public static final String BTNBILL = "btnbill";
    /**
     * Target key given to the open style when a log record is opened in a new main tab.
     */
    public static final String TABKEY = "_submaintab_";
    /**
     * Name field of evt_event and evt_subscription, used both as the lookup filter property and as
     * the source of the displayed names.
     */
    private static final String NAME = "name";
    /**
     * 事件
     */
    private static final String EVTNAME = "evtname";
    /**
     * 处理程序
     */
    private static final String EVTSUBSCRIPTIONNAME = "evtsubscriptionname";
    /**
     * 事件和处理程序字段允许的比较方式（仅“等于”）
     */
    private static final List<String> LIST_COLUMN_COMPARE_TYPE =
        Collections.singletonList(CompareTypeEnum.EQUAL.getId());

    /**
     * Fields dropped from the fast and common filter panels and limited to "equal" in scheme
     * filters.
     */
    private static final List<String> FILTER_CONTAINER_NOTSEARCH_FIELD =
        Arrays.asList(EventLogListPlugin.EVTNAME, EventLogListPlugin.EVTSUBSCRIPTIONNAME);

    /**
     * Receives warnings for exception messages that fail to parse and for failed deletes.
     */
    private static Log logger = LogFactory.getLog(EventLogListPlugin.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        ListShowParameter showParameter = (ListShowParameter)e.getSource();
        showParameter.setCaption(ResManager.loadKDString("事件日志", "EventLogListPlugin_0", "bos-bec-formplugin", new Object[0]));
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        // The "data" custom parameter maps a property to a value. Only keys that are properties of
        // evt_job become "=" filters; any other key is skipped without notice.
        Map<String, String> map = (Map)showParameter.getCustomParam("data");
        if (map != null && map.isEmpty() != true) {
            List<QFilter> qFilters = new ArrayList<>(map.size());
            for (Map.Entry<String, String> entry : map.entrySet()) {
                // 判断此属性是否存于实体类型中存于它的集合中
                if (EntityMetadataCache.getDataEntityType("evt_job").getProperty(entry.getKey()) != null) {
                    qFilters.add(new QFilter(entry.getKey(), "=", entry.getValue()));
                }
            }
            // The list filter is set only when the map has entries; with a null or empty map the
            // show parameter is left as it is.
            listFilterParameter.setQFilters(qFilters);
            showParameter.setListFilterParameter(listFilterParameter);
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Neither name field is in the property list that getData queries; the values are added to
        // rows afterwards. Enabling ordering and the column filter on blank fields makes the
        // header filter available for them.
        if (args.getListColumn(EventLogListPlugin.EVTNAME) != null) {
            args.getListColumn(EventLogListPlugin.EVTNAME).setBlankFieldCanOrderAndFilter(true);
            args.getListColumn(EventLogListPlugin.EVTNAME).setColumnFilter(true);
        }
        if (args.getListColumn(EventLogListPlugin.EVTSUBSCRIPTIONNAME) != null) {
            args.getListColumn(EventLogListPlugin.EVTSUBSCRIPTIONNAME).setBlankFieldCanOrderAndFilter(true);
            args.getListColumn(EventLogListPlugin.EVTSUBSCRIPTIONNAME).setColumnFilter(true);
        }
    }

    /**
     * 事件和处理程序列只保留“等于”比较方式
     */
    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        // The super call runs first so the list it fills can then be cut down to the single EQUAL
        // entry.
        super.listColumnCompareTypesSet(args);
        String listFieldKey = args.getListFieldKey();
        if (EventLogListPlugin.EVTNAME.equals(listFieldKey) || EventLogListPlugin.EVTSUBSCRIPTIONNAME.equals(listFieldKey)) {
            List<ListColumnCompareType> listColumnCompareTypes = args.getListColumnCompareTypes();
            listColumnCompareTypes.removeIf(e -> !LIST_COLUMN_COMPARE_TYPE.contains(e.getId()));
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The createdate check runs before the empty test, so it applies even when no other filter
        // is present.
        List<QFilter> qfilters = e.getQFilters();
        if (!PluginUtil.check(qfilters, "createdate")) {
            throw new KDBizException(ResManager.loadKDString("“操作时间”查询范围不能超过三个月。", "EventLogListPlugin_1",
                "bos-bec-formplugin", new Object[0]));
        }
        if (WfUtils.isEmptyForCollection(qfilters)) {
            return;
        }
        // Conditions on the two name fields, at the top level or one nesting level down, are
        // copied into nameFilters. The originals are rewritten in place so the job query no longer
        // carries them.
        List<QFilter> nameFilters = new ArrayList<>(2);
        Iterator<QFilter> iterator = qfilters.iterator();
        while (iterator.hasNext()) {
            QFilter filter = iterator.next();
            setFilterTrueAddNameFilters(filter, nameFilters);
            List<QFilter.QFilterNest> nests = filter.getNests(true);
            if (WfUtils.isEmptyForCollection(nests)) {
                continue;
            }
            for (QFilter.QFilterNest nestFilter : nests) {
                setFilterTrueAddNameFilters(nestFilter.getFilter(), nameFilters);
            }
        }
        // Each collected copy becomes an "in" filter. An evtname condition is matched against
        // evt_event ids on processInstanceId, and an evtsubscriptionname condition against
        // evt_subscription ids on executionId. For example, evtname = "X" matching events 5 and 7
        // adds processInstanceId in (5, 7).
        if (nameFilters.size() > 0) {
            for (QFilter filter : nameFilters) {
                String property = filter.getProperty();
                if (EventLogListPlugin.EVTNAME.equals(property)) {
                    e.getQFilters().add(buildTargetFieldFilter(filter, "evt_event", "processInstanceId"));
                } else if (EventLogListPlugin.EVTSUBSCRIPTIONNAME.equals(property)) {
                    e.getQFilters().add(buildTargetFieldFilter(filter, "evt_subscription", "executionId"));
                }
            }
        }
    }

    /**
     * Moves the copied condition onto the name property, keeping its compare type and value, and
     * collects the ids it matches. When nothing matches, the result is an "in" filter over an
     * empty set.
     */
    private QFilter buildTargetFieldFilter(QFilter filter, String entityNumber, String targetField) {
        filter.__setProperty(NAME);
        DynamicObjectCollection doc = QueryServiceHelper.query(entityNumber, "id", new QFilter[] {filter});
        Set<Long> ids = new HashSet<>(doc.size());
        doc.forEach(dyn -> ids.add(dyn.getLong("id")));
        return new QFilter(targetField, "in", ids);
    }

    /**
     * Works on a copy with its nests cleared, so only this field's own condition is sent to the
     * name lookup. The original is then rewritten to 1 = 1, which mutates the filter object held
     * in the caller's list.
     */
    private void setFilterTrueAddNameFilters(QFilter filter, List<QFilter> nameFilters) {
        String property = filter.getProperty();
        if (EventLogListPlugin.EVTNAME.equals(property) || EventLogListPlugin.EVTSUBSCRIPTIONNAME.equals(property)) {
            QFilter copy = filter.copy();
            List<QFilter.QFilterNest> nests = copy.getNests(false);
            if (nests != null) {
                copy.clearNests();
            }
            nameFilters.add(copy);
            filter.__setProperty("1");
            filter.__setCP("=");
            filter.__setValue(1);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        FilterContainerInitEvent event = args.getFilterContainerInitEvent();
        // Column-filter clean-up helper shared with other plugins; its effect is defined in
        // PluginUtil.
        PluginUtil.removeCobPassDate(event);
        // 移除过滤栏中不支持查询的字段
        if (WfUtils.isNotEmptyForCollection(event.getFastFilterColumns())) {
            // 过滤掉所有的“快捷过滤栏”中不支持查询的字段
            event.getFastFilterColumns().removeIf(e -> EventLogListPlugin.FILTER_CONTAINER_NOTSEARCH_FIELD.contains(e.getFieldName()));
        }
        if (WfUtils.isNotEmptyForCollection(event.getCommonFilterColumns())) {
            // 过滤掉所有的“高级过滤栏”中不支持查询的字段
            event.getCommonFilterColumns().removeIf(e -> EventLogListPlugin.FILTER_CONTAINER_NOTSEARCH_FIELD.contains(e.getId()));
        }
        // 调整状态字段的比较方式
        PluginUtil.removeSchemeFilterCompareTypes(event, Collections.singletonList("jobstate"),
            Collections.singletonList(CompareTypeEnum.CHECKBOXEQUAL.getId()));
        // 调整事件和处理程序字段的比较方式
        PluginUtil.removeSchemeFilterCompareTypes(event, EventLogListPlugin.FILTER_CONTAINER_NOTSEARCH_FIELD,
            EventLogListPlugin.LIST_COLUMN_COMPARE_TYPE);

    }

    @Override
    public void registerListener(EventObject e) {
        // Registers clicks for the businesskey control and the view-bill toolbar item.
        addClickListeners(new String[] {"businesskey", BTNBILL});
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The entity number cached by getFilters makes the detail form match the entity the list
        // is reading; without a cached value it uses evt_hijob, as getData does.
        String entityNumber = getPageCache().get("entityNumber");
        if (PluginUtil.isEmpty(entityNumber)) {
            entityNumber = "evt_hijob";
        }
        // Cancels the default hyperlink handling so that only the form built here is opened.
        args.setCancel(true);
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setShowTitle(false);
        parameter.setCaption(ResManager.loadKDString("事件日志", "EventLogListPlugin_0", "bos-bec-formplugin", new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getOpenStyle().setTargetKey(EventLogListPlugin.TABKEY);
        // 指定单据标识（必录项）
        parameter.setFormId(entityNumber);
        // 指定传入的主键ID
        parameter.setPkId(((ListView)this.getView()).getFocusRowPkId());
        // 指定单据状态（必录项）
        parameter.setStatus(OperationStatus.VIEW);
        // 指定自定义参数，在子页面使用this.getView().getFormShowParameter().getCustomParam("key")获取
        parameter.setCustomParam("FID", ((ListView)this.getView()).getFocusRowPkId());
        // When a tab control view is found, the form is shown there and the pending actions are
        // sent to that view. Otherwise it opens from this list view as a new main tab.
        IFormView parentView = PluginUtil.getTabControlView(getView());
        if (parentView != null) {
            parentView.showForm(parameter);
            this.getView().sendFormAction(parentView);
        } else {
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if (BTNBILL.equals(key)) { // 查看业务单
            // getSelectedRow returns null unless exactly one row is selected, so the bill is
            // looked up only for a single selection.
            ListSelectedRowCollection rows = getSelectedRow();
            if (rows != null) {
                // With exactly one row selected, its primary key is the job record id passed on to
                // the bill check.
                Long jobrecordid = (Long)rows.get(0).getPrimaryKeyValue();
                PluginUtil.existBill(this, rows, jobrecordid);
            }
        }
    }

    /**
     * 获取用户选择的记录
     */
    public ListSelectedRowCollection getSelectedRow() {
        // Shows a "no row selected" tip for an empty selection and a multi-row tip with the count
        // for more than one row; both cases return null.
        ListSelectedRowCollection rows = getSelectedRows();
        if (rows == null || rows.isEmpty()) {
            StandardTips.view(getView()).notSelectRow();
            rows = null;
        } else if (1 < rows.size()) {
            StandardTips.view(getView()).selectMultiRow(rows.size());
            rows = null;
        }
        return rows;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // A Donothing operation is carried out here as a delete and then cancelled, so the
        // framework runs nothing for it.
        if (args.getSource() instanceof Donothing) {
            try {
                String entityNumber = getPageCache().get("entityNumber");
                // Without a cached jobstate the list shows evt_hijob, as getData does.
                if (PluginUtil.isEmpty(entityNumber)) {
                    entityNumber = "evt_hijob";
                }
                String operationKey = "delete";
                // The selected primary keys may belong to either entity, because the list can show
                // evt_job or evt_hijob rows.
                Object[] ids = PluginUtil.collectionToList(args.getListSelectedData()).toArray(new Object[0]);
                int idsLength = ids.length;
                if (ids != null && idsLength > 0) {
                    // Deletes first in the cached entity. If fewer ids are found there than were
                    // selected, all ids are queried again in the other entity and the ones found
                    // there are deleted. Example: three rows are selected and two exist in
                    // evt_hijob; those two are deleted there, and the third is then found and
                    // deleted in evt_job.
                    List<Long> deleteIds = this.queryJobIds(entityNumber, ids);
                    if (deleteIds.size() > 0) {
                        OperationServiceHelper.executeOperate(operationKey, entityNumber, deleteIds.toArray(new Long[0]),
                            OperateOption.create());
                    }
                    if (deleteIds.size() < idsLength) {
                        // 当前实体中未全部找到时，到另一实体（evt_job / evt_hijob）中查询并删除剩余记录
                        entityNumber = "evt_hijob".equalsIgnoreCase(entityNumber) ? "evt_job" : "evt_hijob";
                        List<Long> deleteAnotherIds = this.queryJobIds(entityNumber, ids);
                        if (deleteAnotherIds.size() > 0) {
                            OperationServiceHelper.executeOperate(operationKey, entityNumber, deleteAnotherIds.toArray(new Long[0]),
                                OperateOption.create());
                        }
                    }
                }
                // The cancel, the success notice, the selection clear and the refresh happen only
                // after both delete steps return without an exception.
                args.setCancel(Boolean.TRUE);
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "EventLogListPlugin_4", "bos-bec-formplugin", new Object[0]), 2000);
                IListView view = (IListView)this.getView();
                view.clearSelection();
                view.refresh();
            } catch (Exception e) {
                // Any exception ends in an error notice and a logged stack trace; the operation is
                // not cancelled on this path.
                this.getView().showErrorNotification(
                    ResManager.loadKDString("删除失败，请刷新后重试。", "EventLogListPlugin_5", "bos-bec-formplugin", new Object[0]));
                logger.warn(WfUtils.getExceptionStacktrace(e));
            }
        }
    }

    /**
     * Returns the subset of the given ids that exist in the entity, in dataset order. The try
     * block closes the dataset.
     */
    private List<Long> queryJobIds(String entityNumber, Object[] ids) {
        List<Long> deleteIds = new ArrayList<>();
        QFilter filter = new QFilter("id", "in", ids);
        String properties = "id";
        try (DataSet ds = QueryServiceHelper.queryDataSet(EventLogListPlugin.class.getSimpleName(), entityNumber, properties, new QFilter[] {filter}, null)) {
            while (ds != null && ds.hasNext()) {
                deleteIds.add(ds.next().getLong("id"));
            }
        }
        return deleteIds;
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // 创建自定义数据源
        super.beforeCreateListDataProvider(args);
        // Replaces the standard provider, so all list rows and counts come from LogDataProvider.
        args.setListDataProvider(new LogDataProvider());
    }

    /**
     *
     * 日志数据提供器
     *
     */
    class LogDataProvider extends ListDataProvider {

        /**
         * Holds the page last built by getData; it is replaced on every call.
         */
        private QueryResult queryResult = null;

        public QueryResult getQueryResult() {
            return queryResult;
        }

        public void setQueryResult(QueryResult queryResult) {
            this.queryResult = queryResult;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // Defaults to newest first. A custom order without createdate gets it appended as a
            // tiebreaker, so "businesskey asc" becomes "businesskey asc,createdate desc".
            String orderBy = getOrderByExpr();
            if (PluginUtil.isEmpty(orderBy)) {
                orderBy = "createdate desc";
            } else if (!orderBy.contains("createdate")) {
                orderBy += ",createdate desc";
            }
            String properties = "id, lockownerid, exclusive, executionid, processinstanceid, retries, duedate, "
                + "repeat, jobhandlertype, businesskey, operation, entitynumber, elementid,"
                + "createdate, modifydate, srcjobid, executor, success, endtime, duration, state, source, "
                + "rootjobid, bizkey, srctraceid, rooteventinstid,"
                + "exceptionmessage, roottraceno";
            queryResult = new QueryResult();
            // getFilters must run before the page cache is read below, because it is the step that
            // stores the jobstate entity. A null result (no filters, or an invalid jobstate) shows
            // a tip and uses 1 = 0, which gives an empty page.
            QFilter[] qFilters = this.getFilters(getQFilters());
            if (qFilters == null) {
                EventLogListPlugin.this.getView().showTipNotification(ResManager.loadKDString("请选择“事件运行状态”。", "EventLogListPlugin_6", "bos-bec-formplugin", new Object[0]));
                qFilters = new QFilter[] {new QFilter("1", "=", 0)};
            }
            String entityNumber = EventLogListPlugin.this.getPageCache().get("entityNumber");
            if (PluginUtil.isEmpty(entityNumber)) {
                entityNumber = "evt_hijob";
            }
            Set<Object> evtIds = new HashSet<>(16);
            Set<Object> subscriptionIds = new HashSet<>(16);
            // Fetches the top start + limit rows and then keeps only the page window. For example,
            // start 20 and limit 10 fetches 30 rows and keeps rows 20 to 29.
            try (DataSet ds = QueryServiceHelper.queryDataSet("GetEvtJobDataCmd", entityNumber, properties,
                qFilters, orderBy, start + limit);) {
                DynamicObjectCollection taskDataResultCollection = ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
                if (taskDataResultCollection != null && taskDataResultCollection.size() > 0) {
                    for (DynamicObject dyn : taskDataResultCollection) {
                        // IP脱敏
                        dyn.set("executor", PluginUtil.desensitizeIP(dyn.getString("executor")));
                        String exceptionMessage = dyn.getString("exceptionmessage");
                        // Event and handler ids are gathered so their names can be loaded in one
                        // query each instead of one query per row.
                        evtIds.add(dyn.get("processInstanceId"));
                        subscriptionIds.add(dyn.get("executionId"));
                        // 需要设置一个事件名称，和一个处理程序名称
                        dyn.getDynamicObjectType().addProperty(new DynamicSimpleProperty(EventLogListPlugin.EVTNAME, String.class, null));
                        dyn.getDynamicObjectType()
                            .addProperty(new DynamicSimpleProperty(EventLogListPlugin.EVTSUBSCRIPTIONNAME, String.class, null));
                        // 解析多语言Json转换为对应语言异常信息
                        if (exceptionMessage != null && exceptionMessage.startsWith("{")
                            && exceptionMessage.endsWith("}")) {
                            try {
                                String lang = RequestContext.get().getLang().toString();
                                Map<String, String> logMap = SerializationUtils.fromJsonString(exceptionMessage, Map.class);
                                if (logMap != null && logMap.containsKey(lang)) {
                                    dyn.set("exceptionmessage", logMap.get(lang));
                                }
                            } catch (Throwable throwable) {
                                logger.warn("Log Json is faile : message :" + WfUtils.getExceptionStacktrace(throwable));
                            }
                        }
                    }
                }
                ORM orm = ORM.create();
                // Multi-language loading lets getLocaleString return the name in the current
                // language.
                orm.hint().setLoadMultiLang(true);
                // 查询出事件ID集合所对应的名称
                Map<String, String> evtId2evtName = new HashMap<>(32);
                if (WfUtils.isNotEmptyForCollection(evtIds)) {
                    DynamicObjectCollection evtDoc =
                        orm.query("evt_event", "id,name", new QFilter[] {new QFilter("id", "in", evtIds)});
                    for (DynamicObject evtDyn : evtDoc) {
                        evtId2evtName.put(evtDyn.getString("id"), evtDyn.getLocaleString(NAME).getLocaleValue());
                    }
                }
                // 查询出相关处理程序名称
                Map<String, String> subscriptionId2Name = new HashMap<>(32);
                if (WfUtils.isNotEmptyForCollection(subscriptionIds)) {
                    DynamicObjectCollection subscriptionDoc = orm.query("evt_subscription", "id,name",
                        new QFilter[] {new QFilter("id", "in", subscriptionIds)});
                    for (DynamicObject subscriptionDyn : subscriptionDoc) {
                        subscriptionId2Name.put(subscriptionDyn.getString("id"), subscriptionDyn.getLocaleString(NAME).getLocaleValue());
                    }
                }
                // Rows whose id has no match get a null name. When both maps are empty, the names
                // are left unset.
                if (WfUtils.isNotEmptyForMap(evtId2evtName) || WfUtils.isNotEmptyForMap(subscriptionId2Name)) {
                    for (DynamicObject dynamicObject : taskDataResultCollection) {
                        String evtId = dynamicObject.getString("processInstanceId");
                        String subscriptionId = dynamicObject.getString("executionId");
                        dynamicObject.set(EventLogListPlugin.EVTNAME, evtId2evtName.get(evtId));
                        dynamicObject.set(EventLogListPlugin.EVTSUBSCRIPTIONNAME, subscriptionId2Name.get(subscriptionId));
                    }
                }
                queryResult.setCollection(taskDataResultCollection);
                return taskDataResultCollection;
            }
        }

        @Override
        public int getRealCount() {
            // getFilters runs before the page cache is read so that a new jobstate choice is
            // applied to the count as well.
            QFilter[] qFilters = this.getFilters(getQFilters());
            String entityNumber = EventLogListPlugin.this.getPageCache().get("entityNumber");
            if (PluginUtil.isEmpty(entityNumber)) {
                entityNumber = "evt_hijob";
            }
            // Invalid or missing filters count as zero, matching the empty page getData returns in
            // that case.
            if (qFilters == null) {
                return 0;
            }
            try (DataSet ds = QueryServiceHelper.queryDataSet("getBecLogRealCount", entityNumber, "count(1) count",
                qFilters, null);) {
                if (ds == null || !ds.hasNext()) {
                    return 0;
                }
                return ds.next().getInteger("count");
            }
        }

        /**
         * 构造查询参数
         */
        private QFilter[] getFilters(List<QFilter> filterList) {
            // Checks jobstate at the top level and one nesting level down. The condition must be
            // "=" with value evt_job or evt_hijob, otherwise null is returned. A valid condition
            // has its value cached as the entity number and is rewritten in place to 1 = 1.
            // Example: jobstate = "evt_job" caches evt_job and leaves 1 = 1 in the filter. If
            // several jobstate conditions are present, the last one processed sets the cache.
            if (filterList == null || filterList.size() < 1) {
                return null;
            }
            QFilter[] filters = filterList.toArray(new QFilter[0]);
            for (int i = 0; i < filters.length; i++) {
                List<QFilter.QFilterNest> nests = filters[i].getNests(true);
                if (nests != null && !nests.isEmpty()) {
                    for (int j = 0; j < nests.size(); j++) {
                        QFilter nestFilter = nests.get(j).getFilter();
                        if ("jobstate".equalsIgnoreCase(nestFilter.getProperty())) {
                            if (!"=".equalsIgnoreCase(nestFilter.getCP()) || !this.validateJobState(nestFilter.getValue())) {
                                return null;
                            }
                            // 缓存实例状态，以便构建数据会有明细数据
                            EventLogListPlugin.this.getPageCache().put("entityNumber", (String)nestFilter.getValue());
                            nestFilter.__setProperty("1");
                            nestFilter.__setValue(1);
                        }
                    }
                }
                if ("jobstate".equalsIgnoreCase(filters[i].getProperty())) {
                    if (!"=".equalsIgnoreCase(filters[i].getCP()) || !this.validateJobState(filters[i].getValue())) {
                        return null;
                    }
                    // 缓存实例状态，以便构建数据会有明细数据
                    EventLogListPlugin.this.getPageCache().put("entityNumber", (String)filters[i].getValue());
                    filters[i].__setProperty("1");
                    filters[i].__setValue(1);
                }
            }
            return filters;
        }

        /**
         * Accepts only a String equal, ignoring case, to one of the two job entity numbers; null
         * and other types are rejected.
         */
        private boolean validateJobState(Object value) {
            if (value == null) {
                return false;
            }
            if (!(value instanceof String)) {
                return false;
            }
            if ("evt_hijob".equalsIgnoreCase((String)value) || "evt_job".equalsIgnoreCase((String)value)) {
                return true;
            }
            return false;
        }
    }

    @Override
    public void setEnableCustomSum(EnableCustomSumEvent args) {
        // Turns custom summing off before the base handling runs.
        args.setEnableCustomSum(false);
        super.setEnableCustomSum(args);
    }
}
