/*
 * Static helpers for the event-center list and form plugins: they open the bill behind an event
 * job record in a reused main tab, enable the toolbar delete button based on preinstalled and
 * modified flags, limit date-range filters, trim the compare types of filter columns through
 * reflection, call the confirm method of an embedded plugin-config page, turn message JSON into
 * text ready to send, and run small SQL and string jobs. Tab reuse works through a parent view's
 * page cache: getPageId stores a new page id under the key that getPageIdKey builds, and
 * hasCurrentPageTab later reads that key to activate the open tab. openExtItfInContainer returns
 * the page id that invokeConfirmMethod needs afterwards. The only static mutable field is the
 * lazily created distributed cache handle.
 */
package kd.bos.bec.util;

import com.alibaba.fastjson.JSONObject;

import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.service.formplugin.EvtPluginConfigPlugin;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.CompareType;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.filter.SchemeFilterView;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.MessageChannelUtils;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.util.SAXReaderUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.sdk.annotation.SdkInternal;

import org.apache.commons.beanutils.MethodUtils;
import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * 插件工具类
 */
@SdkInternal
public class PluginUtil {
    private static Log logger = LogFactory.getLog(PluginUtil.class);
    public static final String BOS_BEC_FORMPLUGIN = "bos-bec-formplugin";
    public final static String TABKEY = "_submaintab_";//存主页签的key
    public final static String BARDELETE = "bardelete"; //工具栏上删除Key
    public final static String ISPREINSDATA = "ispreinsdata"; //系统预制标识
    public final static String ISMODIFIED = "ismodified"; //系统预制不可修改标识
    public final static String ID = "id";
    public final static String CREATEDATE = "createdate";
    public final static String EVT_PLUGINCONFIG = "evt_pluginconfig";
    public static final String CLASS = "class";
    /**
     * Distributed cache handle, null until the first getDisCache call creates it and shared by
     * every later caller.
     */
    private static DistributeSessionlessCache disCache = null;
    private static final String EMAILCONTENT = "emailContent"; //邮件内容
    private static final String EMAILTITLE = "emailTitle"; //邮件标题
    private static final String CONTENT = "content"; //通知内容
    private static final String TITLE = "title"; //通知标题
    private static final String TYPE = "type"; //类型
    private static final String PASSOPERPARAM = "passoperparam"; //是否接收操作参数
    private static final String SMSTPLNUMBER = "smstpl"; //短信模板编号
    private static final String SMSTPLCONTENT = "msgcontent"; //短信模板内容
    /**
     * Holds the same key text as CONTENT, and TIPS_TYPE holds the same text as TYPE, so tips maps
     * and message maps use identical key names.
     */
    private static final String TIPSCONTENT = "content"; //tips文本内容
    private static final String TIPS_LINK = "link"; //tips是否有链接
    private static final String TIPS_TYPE = "type"; //tips显示类型
    private static final String TIPS_TRIGGERTYPE = "triggerType"; //tips触发类型
    private static final String TIPS_SHOWICON = "showIcon"; //tips是否显示图标
    private static final String TIPS_LINKDATA = "linkData"; //tips链接

    /**
     * Builds the handle on the first call and returns the same instance afterwards, so callers
     * must not hold a reference taken before that first call.
     */
    public static DistributeSessionlessCache getDisCache() {
        if (disCache == null) {
            // Uses the "workflow" cache region with a default HA policy.
            disCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("workflow", new DistributeCacheHAPolicy());
        }
        return disCache;
    }

    // 查询单据，打开单据或页签
    public static void existBill(AbstractListPlugin plugin, ListSelectedRowCollection rows, Long jobrecordid) {
        // The two lookups below fill these values, and the last row read wins if a query returns
        // more than one row.
        String businesskey = null;
        String entitynumber = null;
        // Finished jobs are looked up in the history table first.
        String hisJobSql = "SELECT FBUSINESSKEY,FENTITYNUMBER  FROM T_EVT_HIJOBRECORD WHERE FID = ? ";
        try (DataSet ds = DB.queryDataSet("EventJobPlugin",
                DBRoute.workflow,
                hisJobSql,
                new Object[]{ jobrecordid })) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                businesskey = row.getString("fbusinesskey");
                entitynumber = row.getString("fentitynumber");
            }
        }
        // 查事件任务表
        if (isEmpty(businesskey) || isEmpty(entitynumber)) {
            String jobSql = "SELECT FBUSINESSKEY,FENTITYNUMBER  FROM T_EVT_JOBRECORD WHERE FID = ? ";
            try (DataSet ds = DB.queryDataSet("EventJobPlugin", DBRoute.workflow, jobSql, new Object[]{ jobrecordid })) {
                Iterator<Row> iter = ds.iterator();
                while (iter.hasNext()) {
                    Row row = iter.next();
                    businesskey = row.getString("fbusinesskey");
                    entitynumber = row.getString("fentitynumber");
                }
            }
        }
        // The existence check runs even when both lookups found nothing, and any exception it
        // throws leads to the same "bill does not exist" tip instead of propagating.
        try {
            if (ORM.create().exists(entitynumber, businesskey)) {// 查询单据是否存在
                openBill(plugin, rows, jobrecordid, businesskey, entitynumber);
            } else {
                // 提示信息
                plugin.getView().showTipNotification(
                        ResManager.loadKDString("单据不存在", "PluginUtil_8", BOS_BEC_FORMPLUGIN), 2000);
            }
        } catch(Exception e) {
            plugin.getView().showTipNotification(
                    ResManager.loadKDString("单据不存在", "PluginUtil_8", BOS_BEC_FORMPLUGIN), 2000);
        }

    }

    // 打开单据
    public static void openBill(AbstractListPlugin plugin, ListSelectedRowCollection rows, Long jobrecordid,
                                String businesskey, String entitynumber) {
        // Looks in the parent view's page cache for a tab already opened for this job, and if one
        // is found it is brought to the front and the list selection is cleared.
        if (hasCurrentPageTab(jobrecordid, "showBill", plugin.getView())) { // 如果已有该业务页签，直接激活后返回
            return;
        }

        // 获取功能的标识
        String billFormId = ((ListShowParameter) plugin.getView().getFormShowParameter()).getBillFormId();
        // A non-null result is an ancestor view that hosts the main tab control, so the bill opens
        // there instead of from the list itself.
        IFormView settingsFormView = getTargetView(plugin);

        FormShowParameter parameter = new FormShowParameter();
        // The caption and the owning app id both come from the form config of the bill's entity,
        // so entitynumber must name a form that has metadata.
        FormConfig formConfig = FormMetadataCache.getFormConfig(entitynumber); // 打开单据配置
        LocaleString localeString = formConfig.getCaption();
        parameter.getCustomParams().put("rows", rows);
        parameter.getCustomParams().put("pkId", businesskey);
        parameter.getCustomParams().put("BillFormId", billFormId);
        parameter.getCustomParams().put("taskId", jobrecordid);

        String appId = getAppIdForEntity(entitynumber); // 单据所属应用标识
        parameter.getCustomParams().put("ServiceAppId", appId);
        parameter.getCustomParams().put("formId", entitynumber);

        parameter.setCaption(localeString.getLocaleValue());
        parameter.setCustomParam("listView", plugin.getView().getPageId());
        // The bill is shown inside the wf_openbills wrapper form, and the real form id, pk and
        // task id travel as custom parameters.
        parameter.setFormId("wf_openbills");
        // Stores the new page id under the parent view's cache key, which is the same key
        // hasCurrentPageTab reads, so a second open of this job activates this tab.
        parameter.setPageId(getPageId(jobrecordid, "showBill", plugin.getView().getParentView()));
        parameter.getOpenStyle().setTargetKey(TABKEY);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (settingsFormView != null) { // 判断是否已有目标控件，如果有就强制在该页签中打开单据
            settingsFormView.showForm(parameter);
            // The target view is another page, so its pending actions have to be pushed to the
            // client through the list view.
            plugin.getView().sendFormAction(settingsFormView);
        } else {
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);// 在当前主页签打开
            plugin.getView().showForm(parameter);
        }
    }

    /**
     * Walks up the parent chain from the plugin's view, stops at the main console form, and
     * returns the first ancestor that has a control keyed TABKEY, or null if none does.
     */
    public static IFormView getTargetView(AbstractListPlugin plugin) {
        IFormView parentView = plugin.getView();
        while (((parentView = parentView.getParentView()) != null)
                && !WfUtils.getPcMainConsole().equals(parentView.getFormShowParameter().getFormId())) {
            Control control = parentView.getControl(TABKEY);
            if (control != null) {
                return parentView;
            }
        }
        return null;
    }

    /**
     * A locale string counts as empty when it is null, has no language keys, or every language
     * value is blank after trimming.
     */
    public static boolean isEmpty(ILocaleString value) {
        if ((value == null) || value.keySet().isEmpty()) {
            return true;
        }
        for (String key : value.keySet()) {
            if (isNotEmpty(value.get(key))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotEmpty(ILocaleString value) {
        return !isEmpty(value);
    }

    public static boolean isEmpty(String value) {
        return (value == null) || ((value.trim()).length() <= 0);
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    /**
     * Same upward search as getTargetView, but it starts from any form view.
     */
    public static IFormView getTabControlView(IFormView view) {
        IFormView parentView = view;
        while ((parentView = parentView.getParentView()) != null
                && !WfUtils.getPcMainConsole().equals(parentView.getFormShowParameter().getFormId())) {
            Control control = parentView.getControl(TABKEY);
            if (control != null) {
                return parentView;
            }
        }
        return null;
    }

    /**
     * Builds the cache key as type + taskId + current user id + view page id, leaving out the
     * parts that are null; for example type "showBill" and task 123 give "showBill123" followed by
     * the user id and the page id.
     */
    public static String getPageIdKey(long taskId, String type, IFormView view) {
        String pageIdkey = type + taskId;
        if (null != RequestContext.get()) {
            pageIdkey += RequestContext.get().getUserId();
        }
        if (null != view) {
            pageIdkey += view.getPageId();
        }
        return pageIdkey;
    }

    /**
     * Always returns a new random page id, but stores it in the view's page cache only when a view
     * is given, so without a view the tab cannot be found again later.
     */
    public static String getPageId(long taskId, String type, IFormView view) {
        String pageId = UUID.randomUUID().toString();
        if (null != view) {
            IPageCache parentPageCache = view.getService(IPageCache.class);
            parentPageCache.put(getPageIdKey(taskId, type, view), pageId);
        }
        return pageId;
    }

    // 获取实体应用标识
    public static String getAppIdForEntity(String entitynumber) {
        FormConfig formConfig = FormMetadataCache.getFormConfig(entitynumber);
        return formConfig.getAppId();
    }

    /**
     * Returns false at once for a top-level view, since the tab key is kept in the parent's page
     * cache.
     */
    public static boolean hasCurrentPageTab(long taskId, String type, IFormView view) {
        if (view.getParentView() == null) {
            return false;
        }
        IFormView formView = getCurrentPageTab(taskId, type, view.getParentView());
        if (formView != null) {
            formView.activate();
            clearSelectData(view);
            // Activation happens on another view, so its action is sent through the calling view.
            view.sendFormAction(formView);
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the key with the same view that getPageId used and returns the view without
     * plugins, or null when nothing is cached or the page no longer resolves.
     */
    public static IFormView getCurrentPageTab(long taskId, String type, IFormView view) {
        IFormView formView = null;
        if (null != view) {
            String pageIdkey = getPageIdKey(taskId, type, view);
            IPageCache parentPageCache = view.getService(IPageCache.class);
            String pageId = parentPageCache.get(pageIdkey);
            if (isNotEmpty(pageId)) {
                formView = view.getViewNoPlugin(pageId);
            }
        }
        return formView;
    }

    public static void clearSelectData(IFormView formView) {
        if (formView instanceof IListView) {
            IListView view = (IListView) formView;
            view.clearSelection();// 清空数据
        }
    }

    /**
     * 判断是否是系统预制默认标且并被修改
     *
     * @param entityName 业务实体标识
     * @param id 需要判断的数据
     */
    public static boolean judgePreinsData(String entityName, Object id) {
        DynamicObject dyObj = QueryServiceHelper.queryOne(entityName, ISPREINSDATA + "," + ISMODIFIED, new QFilter[] { new QFilter(ID, "=", id) });
        // True only when the record exists, is preinstalled and is marked modified.
        return dyObj != null && dyObj.getBoolean(ISPREINSDATA) && dyObj.getBoolean(ISMODIFIED);
    }

    /**
     * 判断事件的passoperparam字段
     *
     * @param eventNumber 事件编码
     */
    public static boolean judgePassoperparam(String eventNumber) {
        DynamicObject dyObj = QueryServiceHelper.queryOne("evt_event", PASSOPERPARAM, new QFilter[] { new QFilter("number", "=", eventNumber) });
        return dyObj != null && dyObj.getBoolean(PASSOPERPARAM);
    }

    /**
     * 根据选中行是否是系统预制数据控制删除按钮
     *
     * @param selectedRows 列表选中行
     * @param entityNumber 实体标识
     */
    public static void judgePreinsData(ListSelectedRowCollection selectedRows, AbstractListPlugin plugin, String entityNumber) {
        // With no rows selected, delete is enabled again, and otherwise the flags of the selected
        // records decide it.
        List<Object> list = collectionToList(selectedRows);
        if (list.isEmpty()) {
            plugin.getView().setEnable(Boolean.TRUE, new String[] { BARDELETE });
        } else {
            controlButton(list, plugin, entityNumber);
        }

    }

    /**
     * 将ListSelectedRowCollection转换为List
     *
     * @param selectedRows 列表选中行
     * @return 返回列表key集合
     */
    public static List<Object> collectionToList(ListSelectedRowCollection selectedRows) {
        // Expects Long primary keys, because each key value is cast to Long.
        List<Object> list = new ArrayList<Object>();

        for (final Iterator<ListSelectedRow> iterator = selectedRows.iterator(); iterator.hasNext();) {
            final ListSelectedRow next = iterator.next();
            final Long id = (Long) next.getPrimaryKeyValue();
            list.add(id);
        }
        return list;
    }

    /**
     * 控制列表中删除按钮是否可用
     *
     * @param ids 标识符
     * @param plugin list插件
     * @param entityNumber 实体标识
     */
    public static void controlButton(List<Object> ids, AbstractListPlugin plugin, String entityNumber) {
        // Delete ends up enabled only if every record found is not preinstalled and is marked
        // modified; the first record that fails this disables it and stops the loop.
        final DynamicObjectCollection dyObjs = QueryServiceHelper.query(entityNumber,
                ISPREINSDATA + "," + ISMODIFIED,
                new QFilter[] { new QFilter(ID, "in", ids) });
        for (int i = 0; i < dyObjs.size(); i++) {
            // When the query returns no records, the button state is left as it was.
            if (dyObjs.get(i).getBoolean(ISPREINSDATA) || !dyObjs.get(i).getBoolean(ISMODIFIED)) {
                plugin.getView().setEnable(Boolean.FALSE, new String[] { BARDELETE });
                return;
            } else {
                plugin.getView().setEnable(Boolean.TRUE, new String[] { BARDELETE });
            }
        }
    }

    /**
     * 列表只查询指定3个月，不能查询？
     * @param qfilters 单据条件
     * @return statement 如果是查询条件就返回true，否则就返回false，不执行查询
     */
    public static boolean check(List<QFilter> qfilters, String date) {
        // Returns true unless a range on the given date field spans more than three months and
        // four days; filters on other fields and filters without nested conditions are ignored.
        boolean checkResult = true;
        if (qfilters != null && !qfilters.isEmpty()) {

            for (QFilter filter : qfilters) {
                if (!date.equals(filter.getProperty())) {
                    continue;
                }
                String filterStr = filter.toString();
                List<QFilter.QFilterNest> qfilterNests = filter.getNests(true);
                if (qfilterNests != null && !qfilterNests.isEmpty()) {
                    String startTime = null;
                    String endTime = null;
                    // Takes the text inside the first and the second quoted values of the filter
                    // string as start and end, so the filter string must hold at least four single
                    // quotes.
                    filterStr = filterStr.substring(filterStr.indexOf('\'') + 1);
                    startTime = filterStr.substring(0, filterStr.indexOf('\''));
                    filterStr = filterStr.substring(filterStr.indexOf('\'') + 1);
                    filterStr = filterStr.substring(filterStr.indexOf('\'') + 1);
                    endTime = filterStr.substring(0, filterStr.indexOf('\''));
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    try {
                        Date startDate = simpleDateFormat.parse(startTime);
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(startDate);
                        cal.add(Calendar.MONTH, 3);
                        // Adding to DAY_OF_WEEK moves the date by four days, so a range starting
                        // on day 10 of month M may end no later than the same time on day 14 of
                        // month M+3.
                        cal.add(Calendar.DAY_OF_WEEK, 4);
                        startDate = cal.getTime();
                        Date endDate = simpleDateFormat.parse(endTime);
                        int compare = endDate.compareTo(startDate);
                        if (compare <= 0) {
                            checkResult = true;
                        } else {
                            checkResult = false;
                            break;
                        }
                    } catch (ParseException px) {
                        // An unparsable timestamp stops the scan and keeps the result reached so
                        // far, which is true unless an earlier filter failed.
                        break;
                    }
                }
            }

        }
        return checkResult;
    }

    /**
     * 限制创建日期过滤字段可用的比较类型
     */
    public static void removeCobPassDate(FilterContainerInitEvent event) {
        // Compare type ids that the createdate column keeps, and every other compare type is
        // removed from it.
        List<String> ids =
                Arrays.asList(new String[] { "13", "11", "10", "61", "63", "92", "24" });
        removeSchemeFilterCompareTypes(event, Collections.singletonList(CREATEDATE), ids);

    }

    /**
     * 设置移除的比较类型，只保留containCompareTypes中的比较类型
     * @param  event event
     * @param  fields fields
     * @param  containCompareTypes containCompareTypes
     */
    public static void removeSchemeFilterCompareTypes(FilterContainerInitEvent event, List<String> fields,
                                                      List<String> containCompareTypes) {
        try {
            // Reads the private field declared on the event's runtime class, so a subclass event
            // without that field throws and only a warning is logged.
            Field field = event.getClass().getDeclaredField("schemeFilterView");
            ReflectionUtils.makeAccessible(field);
            SchemeFilterView schemeFilterView = (SchemeFilterView) field.get(event);
            List<FilterColumn> filterColumns = schemeFilterView.getFilterColumns();
            for (FilterColumn column : filterColumns) {
                if (fields.contains(column.getFieldName())) {
                    SchemeFilterColumn schemeFilterColumn = (SchemeFilterColumn) column;

                    Field compField = schemeFilterColumn.getClass().getDeclaredField("compareTypes");
                    ReflectionUtils.makeAccessible(compField);
                    List<CompareType> compareTypes = (List<CompareType>) compField.get(schemeFilterColumn);

                    // Removes items from the list held by the column in place, so the filter panel
                    // shows only the allowed compare types, and fields without a scheme column are
                    // left unchanged.
                    compareTypes.removeIf(compareType -> !containCompareTypes.contains(compareType.getId()));
                }
            }
        } catch (Exception e) {
            logger.warn("PluginUtil_removeSchemeFilterCompareTypes:移除异常", e);
        }
    }

    /**
     * 根据pc端entityNumber获取mob端entityNumber
     * @param entityNumber pc端entityNumber
     * @return mob端entityNumber
     */
    public static final String getMobEntityNumber(final String entityNumber) {
        // Loads the design metadata of the PC entity and reads the key of the mobile form nested
        // under its bill form.
        final DesignFormMeta designMeta = (DesignFormMeta) BusinessDataReader.read(MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity),
                OrmUtils.getDataEntityType(DesignFormMeta.class), false);
        String content = designMeta.getDataXml();
        final SAXReader reader = SAXReaderUtil.getSAXReader();
        Reader strReader = new StringReader(content);
        try {
            Document doc = reader.read(strReader);
            Node selectSingleNode =
                    doc.selectSingleNode("/FormMetadata/Items/BillFormAp/MobMeta/FormMetadata/Key");
            if (selectSingleNode != null) {
                return selectSingleNode.getStringValue();
            }
        } catch (Exception e) {
            logger.warn("get mobil's entityNumber is error, errorinfo is :" + e.getMessage());
        }
        // Used when the node is missing or reading fails, for example "abc_bill" becomes
        // "abc_bill_mob".
        return entityNumber + "_mob";

    }

    /**
     * Takes "formId" and "mob_formId" out of the map, passes every other entry on as a URL
     * parameter with src=wf added, and returns the "data" entry of the built message URL, or null.
     */
    public static String buildUrlInfo(Map<String, Object> url, String pk) {
        String formId = "";
        String mobFormId = "";
        Long pkId = null;
        // A blank pk leaves pkId null, and a non-numeric pk makes Long.valueOf throw.
        if (!StringUtils.isBlank(pk)) {
            pkId = Long.valueOf(pk);
        }
        Map<String, Object> param = new HashMap<String, Object>();
        Iterator<Map.Entry<String, Object>> it = url.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> entry = it.next();
            if ("formId".equals(entry.getKey())) {
                formId = (String) entry.getValue();
            } else if ("mob_formId".equals(entry.getKey())) {
                mobFormId = (String) entry.getValue();
            } else {
                param.put(entry.getKey(), entry.getValue());
            }
        }
        param.put("src", "wf");
        logger.debug(String.format("MessageCenterServiceHelper传递的formId参数为：%1$s,pk参数为:%2$s,param参数为:%3$s",
                url.toString(), pkId, param.toString()));
        Map<String, Object> builMessageUrl =
                MessageCenterServiceHelper.builMessageUrl(formId, mobFormId, pkId, param);
        if (builMessageUrl.get("data") == null) {
            return null;
        }
        return (String) builMessageUrl.get("data");
    }

    /**
     * 在父页签的容器中打开扩展接口插件页面
     * @param  view   the result of view
     * @param  plugin the result of plugin event
     * @param  targetKey the result of targetKey
     * @param  config the result of config
     * @param  type the result of type
     */
    public static String openExtItfInContainer(IFormView view, IFormPlugin plugin, String targetKey, String config, String type, Boolean passoperparam) {
        // The helper sets Modal, and the next line changes it to embed the config page in the
        // container named by targetKey, keeping the close callback with action
        // "externalInterface".
        FormShowParameter parameter = getFormShowParameter(plugin, EVT_PLUGINCONFIG, "externalInterface");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(targetKey);
        parameter.setCustomParam(CLASS, config);
        parameter.setCustomParam(TYPE, type);
        parameter.setCustomParam(PASSOPERPARAM, passoperparam);
        view.showForm(parameter);
        // Callers keep this page id to pass as subPageId to invokeConfirmMethod.
        return parameter.getPageId();
    }

    /**
     * 创建FormShowParameter对象并设置相关属性
     * @param plugin 插件
     * @param formId the result of formId
     * @param actionId the result of actionId
     * @return parameter 表单显示参数
     */
    private static FormShowParameter getFormShowParameter(IFormPlugin plugin, String formId, String actionId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }

    /**
     * 调用子页面插件的confirm()方法，获取用户输入的config和type以备保存
     *
     * @param view 需要打开一个页面的表单视图
     * @param subPageId 子页面id
     * @return JSON格式的返回值
     */
    public static String invokeConfirmMethod(IFormView view, String subPageId) {
        // Only a JSONObject result is passed on as its JSON text, and any other value, including
        // null from a failed call, gives null.
        final Object ret = invokePluginMethod(view, subPageId, "confirm");
        if (ret instanceof JSONObject) {
            return ret.toString();
        }
        return null;
    }

    /**
     * 调用子页面插件的指定方法
     *
     * @param view 需要打开一个页面的表单视图
     * @param subPageId 子页面id
     * @param methodName 需要调用的方法名
     * @return 插件返回值
     */
    public static Object invokePluginMethod(IFormView view, String subPageId, String methodName) {
        // Looks up the sub view by page id, so subPageId must come from a page opened under this
        // view, for example the id returned by openExtItfInContainer.
        final IFormView subView = view.getView(subPageId);
        final FormViewPluginProxy pluginProxy = subView.getService(FormViewPluginProxy.class);
        EvtPluginConfigPlugin extItfPlugin = null;
        final List<IFormPlugin> plugins = pluginProxy.getPlugIns();
        Object result = null;
        // Only the first EvtPluginConfigPlugin attached to the sub page is called, and the result
        // stays null if none is attached.
        for (IFormPlugin plugin : plugins) {
            if (plugin instanceof EvtPluginConfigPlugin) {
                extItfPlugin = (EvtPluginConfigPlugin) plugin;
                try {
                    // Calls a public method with no arguments by name, and a missing method or an
                    // exception from the call is logged as a warning.
                    result = MethodUtils.invokeMethod(extItfPlugin, methodName, null);
                } catch (Exception e) {
                    logger.warn(String.format("invoke BecExternalInterfacePlugin's %s method error! %s", methodName, e.getMessage()));
                }
                break;
            }
        }
        // Runs whether or not the call succeeded, so changes the sub page made are sent to the
        // client.
        view.sendFormAction(subView);
        return result;
    }

    /**
     * 判断Object是否是JSON对象
     * @param object 需要判断是否是JSON对象的Object
     * @return 判断结果，true:符合；false:不符合
     */
    public static boolean isJSONObject(Object object) {
        // True only for a non-blank value whose string form fastjson's parseObject accepts.
        if (StringUtils.isNotBlank(object)) {
            try {
                JSONObject.parseObject(object.toString());
                return true;
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }

    }

    /**
     * LocaleString 数据处理
     */
    public static String handleData(JSONObject obj) {//处理国际化语言
        // Keeps only the entry whose key equals the current language code, so the other languages
        // are dropped, and when no key matches the result is the string form of an empty
        // LocaleString.
        String lang = Lang.get().toString();
        ILocaleString value = new LocaleString();
        if (null != obj && obj.size() > 0) {
            for (Map.Entry<String, Object> entry : obj.entrySet()) {
                if (entry.getKey().equals(lang)) {
                    value.setItem(entry.getKey(), (String) entry.getValue());
                    break;
                }
            }
        }
        return String.valueOf(value);
    }

    // 拼写数据发送
    public static String spliceData(JSONObject obj) {
        // Chooses one of three input shapes: email when either email key is present, SMS when both
        // template keys are present, and otherwise plain title and content.
        if (obj == null) {
            return "";
        }
        String content = "";
        String title = "";
        String smsTplNumber = "";
        String smsTplContent = "";
        Object contentObj = null;
        Object titleObj = null;
        Object smsTplNumberObj = null;
        Object smsTplContentObj = null;
        boolean isEmail = false;
        if (obj.containsKey(EMAILTITLE) || obj.containsKey(EMAILCONTENT)) {
            isEmail = true;
            contentObj = obj.get(EMAILCONTENT);
            titleObj = obj.get(EMAILTITLE);
        } else if (obj.containsKey(SMSTPLNUMBER) && obj.containsKey(SMSTPLCONTENT)) {
            isEmail = false;
            smsTplNumberObj = obj.get(SMSTPLNUMBER);
            smsTplContentObj = obj.get(SMSTPLCONTENT);

        } else {
            isEmail = false;
            contentObj = obj.get(CONTENT);
            titleObj = obj.get(TITLE);
        }
        if (contentObj instanceof JSONObject) {
            content = handleData((JSONObject) contentObj);
        } else {
            content = contentObj == null ? "" : String.valueOf(contentObj);
        }
        if (titleObj instanceof JSONObject) {
            title = handleData((JSONObject) titleObj);
        } else {
            title = titleObj == null ? "" : String.valueOf(titleObj);
        }
        // SMS template values are used only when they are per-language JSON objects, and plain
        // values leave these strings empty.
        if (smsTplNumberObj instanceof JSONObject) {
            smsTplNumber = handleData((JSONObject) smsTplNumberObj);
        }

        if (smsTplContentObj instanceof JSONObject) {
            smsTplContent = handleData((JSONObject) smsTplContentObj);
        }
        JSONObject object = new JSONObject();
        // If either SMS text is set, only the two SMS keys are written; otherwise title and
        // content are written, each only when non-blank, under the email or the plain key names,
        // so {"title":"Hi"} gives {"title":"Hi"}.
        if (StringUtils.isNotEmpty(smsTplNumber) || StringUtils.isNotEmpty(smsTplContent)) {
            object.put("smsTplNumber", smsTplNumber);
            object.put("smsTplContent", smsTplContent);
        } else {
            if (StringUtils.isNotBlank(title)) {
                object.put(isEmail ? EMAILTITLE : TITLE, title);
            }
            if (StringUtils.isNotBlank(content)) {
                object.put(isEmail ? EMAILCONTENT : CONTENT, content);
            }

        }
        // Returns the JSON text of the result, which can be "{}" when nothing usable was found.
        return String.valueOf(object);
    }

    /**
     * 统计事件显示编码为空的数据，并用fnumber的值对其进行修复
     */
    public static void eventNumberViewRepair() {
        // A single space and an empty string both count as a blank display number.
        String countSql = "select  count(fnumberview) as count from t_evt_event where fnumberview  = ' ' or fnumberview = ''";
        String updateSql =
                "UPDATE t_evt_event SET FNUMBERVIEW = FNUMBER WHERE FNUMBERVIEW = ' ' or FNUMBERVIEW = ''";
        executeSql(countSql, updateSql);

    }

    /**
     * Uses the count from the last row read and runs the update only when it is above zero, so
     * with no blank rows no write happens.
     */
    private static void executeSql(String countSql, String updateSql) {
        Long count = 0L;
        try (DataSet ds = DB.queryDataSet("eventNumberViewRepair", DBRoute.workflow, countSql)) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                count = row.getLong("count");
            }
        }

        if (count > 0) {
            boolean executed = DB.execute(DBRoute.workflow, updateSql);
            if (executed) {
                logger.debug("对事件编码为空的数据进行了修复");
            } else {
                logger.debug("事件编码为空的数据修复失败");
            }
        } else {
            logger.debug("不存在事件编码为空的数据");
        }
    }

    /**
     * 判断是否是邮件渠道
     * @param  channelName 渠道名称
     */
    public static boolean isEmailChannel(String channelName) {
        return MessageChannelUtils.isEmailChannel(channelName);
    }

    /**
     * 删除服务关联事件的订阅缓存
     * @param serviceIds 服务id集合
     */
    public static boolean deleteCache(List<Object> serviceIds) {
        try {
            // Null or empty input means no cache needs removing and counts as success.
            if (serviceIds == null || serviceIds.size() < 1) {
                return true;
            }

            String sql =
                    "select feventnumber eventNumber from t_evt_subscription where fservice in ( ? ) group by feventnumber;";
            // Expands the one placeholder into one ? per service id so the ids can be bound as
            // separate parameters, for example three ids give "in (  ?, ?, ? )".
            String querySql = sql.replaceAll("\\?", getQuestionMarkList(serviceIds.size()));
            // The group by makes each event number appear once in the list passed to the cache
            // removal.
            List<String> eventnumbers = DB.query(DBRoute.workflow, querySql, serviceIds.toArray(),
                    new ResultSetHandler<List<String>>() {
                        @Override
                        public List<String> handle(ResultSet rs) throws Exception {
                            List<String> keys = new ArrayList<>(32);
                            while (rs.next()) {
                                keys.add(rs.getString("eventNumber"));
                            }
                            return keys;
                        }
                    });
            logger.debug(String.format("getSubscriptionForServiceEntity：%s", WfUtils.listToString(eventnumbers, ",")));
            EvtCacheHelper.removeCacheSubscriptionMap(eventnumbers);
        } catch (Throwable exp) {
            logger.warn(WfUtils.getExceptionStacktrace(exp));
            return false;
        }
        return true;

    }

    /**
     * 获取m个?的字符串
     * @param  size 需要生成多少个?
     */
    public static String getQuestionMarkList(int size) {
        // Size 3 gives " ?, ?, ?", and zero or a negative size gives an empty string.
        StringBuilder questionMark = new StringBuilder();
        for (int i = 0; i < size; i++) {
            questionMark.append(" ?");
            if (i != size - 1) {
                questionMark.append(',');
            }
        }
        return questionMark.toString();
    }

    /**
     * 对IP地址进行脱敏
     * @param  ip 需要脱敏的IP地址
     */
    public static String desensitizeIP(String ip) {
        // Keeps the parts before the first dot and after the last dot, so "a.b.c.d" becomes
        // "a.*.*.d".
        String ret = "";
        // Null or empty input, and input without a dot (where substring fails and the exception is
        // caught), return an empty string.
        try {
            if (WfUtils.isNotEmpty(ip)) {
                int first = ip.indexOf(".");
                int last = ip.lastIndexOf(".");
                ret = ip.substring(0, first) + ".*.*." + ip.substring(last + 1, ip.length());
            }
        } catch (Exception e) {

        }

        return ret;
    }

    /**
     * The number of rows a statistics query finds: its "from (select ...)" up to its "order by",
     * counted with the same parameters.
     */
    public static int countGroupedRows(String algoKey, String sql, Object[] params) {
        // The SQL must contain "from (select" before its last "order by", because the count query
        // keeps only the text between them; for example "select * from (select x, count(*) c from
        // t group by x) r order by c" becomes "select count(1) datacount from (select x, count(*)
        // c from t group by x) r ".
        String countSql = "select count(1) datacount " + sql.substring(sql.indexOf("from (select"), sql.lastIndexOf("order by"));
        try (DataSet ds = DB.queryDataSet(algoKey, DBRoute.workflow, countSql, params)) {
            // Reads only the first row, and the parameters are bound the same way as in the full
            // query.
            return ds.next().getInteger("datacount");
        }
    }

    /**
     * 将条件中的'YYYY-MM-dd HH:mm:ss' 转换为 {ts 'YYYY-MM-dd HH:mm:ss'}
     * @param  sqlCondition sql的条件
     */
    public static String convertDateToKsqlFormat(String sqlCondition) {
        // 使用正则表达式识别出日期格式
        Pattern pattern = Pattern.compile("'(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2})'");
        // Only quoted values shaped exactly as four digits, dash, two, dash, two, space, then
        // three colon-separated pairs match, and quoted values of any other shape are left as they
        // are.
        Matcher matcher = pattern.matcher(sqlCondition);

        // 替换所有匹配的日期格式为{ts [date]}
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String dateValue = matcher.group(1);
            // The captured text holds only digits, dashes, colons and one space, so
            // appendReplacement finds no group references in it.
            matcher.appendReplacement(result, "{ts '" + dateValue + "'}");
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * 新增消息格式中的Tips信息
     * @param  tipsUrl 跳转至指定文档的Url
     * @param  tipsContent Tips的内容
     */
    public static Map<String, Object> createTipsMetadata(String tipsUrl, String tipsContent) {
        // Builds a hover-triggered text tip with an icon whose single link entry, index 0, points
        // at tipsUrl and shows the localized help-document label.
        Map<String, Object> tipsItem = new HashMap<>(1);
        List<Map<String, Object>> linkDataList = new ArrayList<>(1);
        Map<String, Object> linkData = new HashMap<>(3);
        // 给Tips初始化
        tipsItem.put(TIPSCONTENT, new LocaleString(tipsContent));
        tipsItem.put(TIPS_LINK, true);
        tipsItem.put(TIPS_SHOWICON, true);
        tipsItem.put(TIPS_TRIGGERTYPE, "hover");
        tipsItem.put(TIPS_TYPE, "text");

        // 给链接链接数据初始化
        linkData.put("code", tipsUrl);
        linkData.put("index", 0);
        linkData.put("name", new LocaleString(ResManager.loadKDString("帮助文档", "PluginUtil_9", BOS_BEC_FORMPLUGIN)));
        linkDataList.add(linkData);

        tipsItem.put(TIPS_LINKDATA, linkDataList);
        return tipsItem;
    }
}
