/*
 * A list plugin over dead-letter event jobs (the evt_deadletterjob entity) that filters them,
 * shows event and subscription names, reopens failed jobs and opens related bills. The evtname and
 * evtsubscriptionname columns are filled in at display time: beforePackageData batch-loads names
 * for the page into the two maps, and packageData reads them per cell. setFilter turns filters on
 * those name columns into id filters on processInstanceId and executionId. Bills open in a tab
 * whose page id is cached in the parent view's page cache, so a second click on the same job
 * activates the existing tab.
 */
package kd.bos.bec.log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bec.engine.utils.StandardTips;
import kd.bos.bec.util.PluginUtil;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListColumnCompareType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 异常信息列表插件
 */
public class ExceptionEvtsListPlugin extends AbstractListPlugin {

	// 记录日志
	private static Log logger = LogFactory.getLog(ExceptionEvtsListPlugin.class);
	/**
	 * 激活按钮
	 */
	public static final String BAR_ACTIVATE = "baractivate";
	/**
	 * TAB容器标识
	 */
	public static final String TABKEY = "_submaintab_";
	public static final String BTNBILL = "btnbill";
	public static final String CREATEDATE = "createdate";
    public static final String BAR_ACTIVATES = "activates";
	public static final String ACTIVECALLBACK = "activeCallBack";
    private static final String NAME = "name";
	private static final String EVTNAME = "evtname";
	private static final String EVTSUBSCRIPTIONNAME = "evtsubscriptionname";

	/**
	 * Equality is the only compare type offered for the two name columns, both in column headers
	 * and in the filter container.
	 */
	private static final List<String> LIST_COLUMN_COMPARE_TYPE = Collections.singletonList(CompareTypeEnum.EQUAL.getId());
	private static final List<String> FILTER_CONTAINER_NOTSEARCH_FIELD = Arrays.asList(EVTNAME,EVTSUBSCRIPTIONNAME);
	/**
	 * Filled by beforePackageData and read by packageData, keyed by the event id as a string;
	 * entries from earlier pages are kept because nothing removes them.
	 */
	private Map<String, String> evtId2evtName = new HashMap<>();
	/**
	 * Same pattern as evtId2evtName, keyed by subscription id string, looked up with the row's
	 * executionId.
	 */
	private Map<String, String> subscriptionId2Name = new HashMap<>();

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		// Key/value pairs in the "data" custom parameter become initial "=" filters, but only for
		// keys that are properties of evt_deadletterjob; other keys are dropped.
		ListShowParameter showParameter = (ListShowParameter) e.getSource();

		showParameter.setCaption(ResManager.loadKDString("异常信息","ExceptionEvtsListPlugin_0","bos-bec-formplugin"));
		ListFilterParameter listFilterParameter = new ListFilterParameter();

		//从参数中获取value值，并将其设置为过滤条件的初始值
		Map<String, String> map = showParameter.getCustomParam("data");
		if(map != null && !map.isEmpty()){
			List<QFilter> qFilters = new ArrayList<>(map.size());
			for (Map.Entry<String, String> entry : map.entrySet()) {
				if(EntityMetadataCache.getDataEntityType("evt_deadletterjob").getProperty(entry.getKey()) != null){
					qFilters.add(new QFilter(entry.getKey(),"=",entry.getValue()));
				}
			}
			// Set even when every key was dropped, which leaves an empty filter list.
			listFilterParameter.setQFilters(qFilters);
			showParameter.setListFilterParameter(listFilterParameter);
		}
	}


	/**
	 * Lets the two name columns be filtered and sorted even when blank, because they hold no
	 * stored value and are filled only by packageData.
	 */
	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		if(args.getListColumn(EVTNAME) != null){
			args.getListColumn(EVTNAME).setBlankFieldCanOrderAndFilter(true);
			args.getListColumn(EVTNAME).setColumnFilter(true);
		}
		if(args.getListColumn(EVTSUBSCRIPTIONNAME) != null){
			args.getListColumn(EVTSUBSCRIPTIONNAME).setBlankFieldCanOrderAndFilter(true);
			args.getListColumn(EVTSUBSCRIPTIONNAME).setColumnFilter(true);
		}
	}

	@Override
	public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
		super.listColumnCompareTypesSet(args);
		String listFieldKey = args.getListFieldKey();
		if (EVTNAME.equals(listFieldKey) || EVTSUBSCRIPTIONNAME.equals(listFieldKey)) {
			List<ListColumnCompareType> listColumnCompareTypes = args.getListColumnCompareTypes();
			// Removes every compare type except EQUAL, so a header filter on a name column is
			// always an "=" filter that setFilter can rewrite.
			listColumnCompareTypes.removeIf(e -> !LIST_COLUMN_COMPARE_TYPE.contains(e.getId()));
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		List<QFilter> qfilters = e.getQFilters();
		// When PluginUtil.check rejects the createdate filters, the query stops with a business
		// exception instead of running.
		if (!PluginUtil.check(qfilters, CREATEDATE)) {
			throw new KDBizException(ResManager.loadKDString("“操作时间”查询范围不能超过三个月。", "EventLogListPlugin_1", "bos-bec-formplugin"));
		}
		// Top-level filters and their nested filters are both scanned, so a name filter joined
		// with AND/OR is found too.
		List<QFilter> nameFilters = new ArrayList<>(2);
		Iterator<QFilter> iterator = qfilters.iterator();
		while (iterator.hasNext()) {
			QFilter filter = iterator.next();
			setFilterTrueAddNameFilters(filter, nameFilters);
			List<QFilter.QFilterNest> nests = filter.getNests(true);
			for (QFilter.QFilterNest nestFilter : nests) {
				setFilterTrueAddNameFilters(nestFilter.getFilter(), nameFilters);
			}
		}
		// Example: evtname = "X" is copied, the original becomes 1 = 1, and the copy turns into
		// processInstanceId in (ids of evt_event rows named "X").
		if (nameFilters.size() > 0) {
			for (QFilter filter : nameFilters) {
				String property = filter.getProperty();
				if (EVTNAME.equals(property)) {
					e.getQFilters().add(buildTargetFieldFilter(filter, "evt_event", "processInstanceId"));
				} else if (EVTSUBSCRIPTIONNAME.equals(property)) {
					e.getQFilters().add(buildTargetFieldFilter(filter, "evt_subscription", "executionId"));
				}
			}
		}
	}

	/**
	 * Renames the copied filter's property to name, keeps its operator and value, queries the ids
	 * of matching rows of the given entity and returns an "in" filter on the job field that holds
	 * those ids.
	 */
	private QFilter buildTargetFieldFilter(QFilter filter, String entityNumber, String targetField) {
		filter.__setProperty(NAME);
		DynamicObjectCollection doc = QueryServiceHelper.query(entityNumber, "id", new QFilter[]{filter});
		Set<Long> ids = new HashSet<>(doc.size());
		doc.forEach(dyn -> ids.add(dyn.getLong("id")));
		return new QFilter(targetField, "in", ids);
	}

	/**
	 * Works in place: a name filter is copied into nameFilters and the original is made always
	 * true (1 = 1), so the rest of the filter tree keeps its shape while no longer referring to
	 * the name column.
	 */
	private void setFilterTrueAddNameFilters(QFilter filter, List<QFilter> nameFilters) {
		String property = filter.getProperty();
		if (EVTNAME.equals(property) || EVTSUBSCRIPTIONNAME.equals(property)) {
			QFilter copy = filter.copy();
			nameFilters.add(copy);
			filter.__setProperty("1");
			filter.__setCP("=");
			filter.__setValue(1);
		}
	}

	/**
	 * Runs once per page before packageData; gathers the distinct event and subscription ids of
	 * the page so each entity is queried once, not once per row.
	 */
	@Override
	public void beforePackageData(BeforePackageDataEvent e) {
		Set<Object> evtIds = new HashSet<>(16);
		Set<Object> subscriptionIds = new HashSet<>(16);
		DynamicObjectCollection pageData = e.getPageData();
		for (DynamicObject dyn : pageData) {
			evtIds.add(dyn.get("processInstanceId"));
			subscriptionIds.add(dyn.get("executionId"));
			// Adds the two name columns as string properties to the row type so the rows can carry
			// values for them.
			dyn.getDynamicObjectType().addProperty(new DynamicSimpleProperty(EVTNAME, String.class, null));
			dyn.getDynamicObjectType().addProperty(new DynamicSimpleProperty(EVTSUBSCRIPTIONNAME, String.class, null));
		}
		ORM orm = ORM.create();
        // Loads multilingual fields so getLocaleValue gives the name in the current user's
        // language.
        orm.hint().setLoadMultiLang(true);
		// Skips the query when the page had no ids, so no "in" filter is built on an empty set.
		if (WfUtils.isNotEmptyForCollection(evtIds)) {
			DynamicObjectCollection evtDoc = orm.query("evt_event", "id,name", new QFilter[]{new QFilter("id", "in", evtIds)});
			for (DynamicObject evtDyn : evtDoc) {
				evtId2evtName.put(evtDyn.getString("id"), evtDyn.getLocaleString(NAME).getLocaleValue());
			}
		}
		if (WfUtils.isNotEmptyForCollection(subscriptionIds)) {
			DynamicObjectCollection subscriptionDoc = orm.query("evt_subscription", "id,name", new QFilter[]{new QFilter("id", "in", subscriptionIds)});
			for (DynamicObject subscriptionDyn : subscriptionDoc) {
				subscriptionId2Name.put(subscriptionDyn.getString("id"), subscriptionDyn.getLocaleString(NAME).getLocaleValue());
			}
		}
	}

	/**
	 * Sets the displayed text for a name cell from the maps; a row whose id has no entry gets a
	 * null format value.
	 */
	@Override
	public void packageData(PackageDataEvent e) {
		String colKey = e.getColKey();
		if (e.getRowData() != null) {
			if (EVTNAME.equals(colKey) && WfUtils.isNotEmptyForMap(evtId2evtName)) {
				e.setFormatValue(evtId2evtName.get(e.getRowData().getString("processInstanceId")));
			}
			if (EVTSUBSCRIPTIONNAME.equals(colKey) && WfUtils.isNotEmptyForMap(subscriptionId2Name)) {
				e.setFormatValue(subscriptionId2Name.get(e.getRowData().getString("executionId")));
			}
		}
	}

    /**
     * Removes date-shortcut options and limits the two name fields in filter schemes to the
     * equality compare type.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        FilterContainerInitEvent filterContainerInitEvent = args.getFilterContainerInitEvent();
        PluginUtil.removeCobPassDate(filterContainerInitEvent);
		PluginUtil.removeSchemeFilterCompareTypes(filterContainerInitEvent, FILTER_CONTAINER_NOTSEARCH_FIELD, LIST_COLUMN_COMPARE_TYPE);
    }

	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		switch (key) {
		case BTNBILL: {
			ListSelectedRowCollection rows = getSelectedRow();
			if (rows != null) {
				// getSelectedRow returns null unless exactly one row is selected, so rows.get(0)
				// is that single row and its key is the job id.
				Long jobrecordid = (Long) rows.get(0).getPrimaryKeyValue();
				existBill(rows, jobrecordid);
			}
			break;
		}
		default:
			break;
		}

	}

	/**
	 * Reads the job's business key and entity number straight from the workflow database and opens
	 * the bill only if a record with that key exists in that entity.
	 */
	public void existBill(ListSelectedRowCollection rows, Long jobrecordid) {
		String businesskey = null;
		String entitynumber = null;
		String sql = "SELECT FBUSINESSKEY,FENTITYNUMBER  FROM T_EVT_DEADLETTERJOB WHERE FID = ? ";
		// If the query returns several rows the last one wins; if none, both values stay null.
		try (DataSet ds = DB.queryDataSet("EventJobPlugin", DBRoute.workflow, sql, new Object[] { jobrecordid })) {
			Iterator<Row> iter = ds.iterator();
			while (iter.hasNext()) {
				Row row = iter.next();
				businesskey = row.getString("fbusinesskey");
				entitynumber = row.getString("fentitynumber");
			}
		}
		// Any exception from the existence check, such as one caused by null values, gives the
		// same "bill not found" tip as a missing bill.
		try {
			if (ORM.create().exists(entitynumber, businesskey)) {
				openBill(rows, jobrecordid, businesskey, entitynumber);
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("单据不存在", "ExceptionEvtsListPlugin_10", "bos-bec-formplugin"), 2000);
			}
		} catch (Exception e) {
			this.getView().showTipNotification(ResManager.loadKDString("单据不存在", "ExceptionEvtsListPlugin_10", "bos-bec-formplugin"), 2000);
		}
	}

	/**
	 * Opens the wf_openbills form in a main tab, passing the selection, bill key, target entity
	 * and its app id, with the caption taken from the target entity's form config.
	 */
	public void openBill(ListSelectedRowCollection rows, Long jobrecordid, String businesskey, String entitynumber) {
		// A tab already opened for this job by this user from the same parent is activated instead
		// of opening a second one.
		if (hasCurrentPageTab(jobrecordid, "showBill", this.getView()))
			return;
		String billFormId = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
		IFormView	targetView = getTargetView(this);
		FormShowParameter parameter = new FormShowParameter();
		FormConfig formConfig = FormMetadataCache.getFormConfig(entitynumber);
		LocaleString localeString = formConfig.getCaption();
		parameter.getCustomParams().put("rows", rows);
		parameter.getCustomParams().put("pkId", businesskey);
		parameter.getCustomParams().put("BillFormId", billFormId);
		parameter.getCustomParams().put("taskId", jobrecordid);
		String appId = WfUtils.getAppIdForEntity(entitynumber);
		parameter.getCustomParams().put("ServiceAppId", appId);
		parameter.getCustomParams().put("formId", entitynumber);
		parameter.setCaption(localeString.getLocaleValue());
		parameter.setCustomParam("listView", this.getView().getPageId());
		parameter.setFormId("wf_openbills");
		// The new page id is stored in the parent view's page cache under the key
		// hasCurrentPageTab looks up on the next click.
		parameter.setPageId(getPageId(jobrecordid, "showBill", this.getView().getParentView()));
		parameter.getOpenStyle().setTargetKey(TABKEY);
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// With a tab-hosting ancestor the form opens there and sendFormAction pushes that view's
		// pending actions to the client; otherwise the list view opens it itself.
		if(targetView != null){
			targetView.showForm(parameter);
			this.getView().sendFormAction(targetView);
		}else {
			parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(parameter);
		}
	}

	/**
	 * Walks up the parent chain and returns the first ancestor with a _submaintab_ control; it
	 * returns null once it reaches the PC main console form or runs out of parents.
	 */
	public static IFormView getTargetView(AbstractListPlugin plugin) {
		IFormView view = plugin.getView();
		IFormView parentView = view;
		while (true) {
			parentView = parentView.getParentView();
			if (parentView == null) {
				return null;
			}
			if (WfUtils.getPcMainConsole().equals(parentView.getFormShowParameter().getFormId()))
				break;
			Control control = parentView.getControl(TABKEY);
			if (control != null) {
				return parentView;
			}
		}
		return null;
	}

	/**
	 * Always returns a fresh random id; it is cached only when a view is given.
	 */
	public static String getPageId(long taskId, String type, IFormView view) {
		String pageId = UUID.randomUUID().toString();
		if (null != view) {
			IPageCache parentPageCache = view.getService(IPageCache.class);
			parentPageCache.put(getPageIdKey(taskId, type, view), pageId);
		}
		return pageId;
	}

	/**
	 * Concatenates type, task id, the current user id and the view's page id when present; for
	 * example "showBill" + 123 + "5" + "p1" gives "showBill1235p1", so the key differs per user
	 * and per parent page.
	 */
	public static String getPageIdKey(long taskId, String type, IFormView view) {
		String pageIdkey = type + taskId;
		if (null != RequestContext.get()) {
			pageIdkey = pageIdkey + RequestContext.get().getUserId();
		}
		if (null != view) {
			pageIdkey = pageIdkey + view.getPageId();
		}
		return pageIdkey;
	}

	/**
	 * Only the activate operation is handled; the user must pass a fixed permission check on
	 * evt_deadletterjob before any job is reactivated.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		String key = args.getOperateKey();
		if (BAR_ACTIVATE.equals(key)) {
			if(!PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()),
					"0P2FWW95+QU6","evt_deadletterjob","1RG9K85FQ=HP")){
				this.getView().showTipNotification(ResManager.loadKDString("您没有“激活”权限。","ExceptionEvtsListPlugin_1","bos-bec-formplugin"));
				return;
			}
			activateDeadJob();
			return;
		}
	}

	/**
	 * Shows success and refreshes the list only when the activeCallBack child form returns "1".
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		String actionId = evt.getActionId();
		if (ACTIVECALLBACK.equals(actionId) && "1".equals(evt.getReturnData())) {
			this.getView().showSuccessNotification(ResManager.loadKDString("按订阅激活成功。","ExceptionEvtsListPlugin_17","bos-bec-formplugin"), 3000);
			IListView view = (IListView) this.getView();
			view.refresh();
			return;
		}
	}

    /**
     * Reactivates each selected dead-letter job through the workflow management service, gathers
     * per-job failures into one error message, logs the ids tried, then clears the selection and
     * refreshes the list.
     */
    private void activateDeadJob() {
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        if (rows != null && !rows.isEmpty()) {
            // More than 100 selected rows are refused before any job is touched.
            if (rows.size() > 100) {
                this.getView().showTipNotification(ResManager.loadKDString("最多选择100条数据。","ExceptionEvtsListPlugin_15","bos-bec-formplugin"));
                return;
            }
            StringBuilder errorMSG = new StringBuilder();
            StringBuilder deadLetterJobIds = new StringBuilder();
            try {
                WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
                Iterator<ListSelectedRow> iterator = rows.iterator();
                while (iterator.hasNext()) {
                    ListSelectedRow row = iterator.next();
                    Long deadLetterJobId = (Long)row.getPrimaryKeyValue();
                    deadLetterJobIds.append(deadLetterJobId).append(',');
                    try {
                        wfService.getManagementService().revokDeadLetterEventJob(deadLetterJobId);
                    } catch (Exception e) {
                        String tips = ResManager.loadKDString("ID为%s的任务激活失败。","ExceptionEvtsListPlugin_2","bos-bec-formplugin");
                        errorMSG.append(String.format(tips, deadLetterJobId));
                    }
                }
            } catch (Exception e) {
                // Reached when getting the workflow service fails; the engine message is appended
                // and no job in the selection is tried.
                errorMSG.append(ResManager.loadKDString("引擎异常：","ExceptionEvtsListPlugin_4","bos-bec-formplugin")).append(e.getMessage());
            }
            if (errorMSG.length() > 0) {
                this.getView().showErrorNotification(errorMSG.toString());
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("激活成功。","ExceptionEvtsListPlugin_5","bos-bec-formplugin"), 3000);
            }
            // The log is written even if some jobs failed, once at least one id was tried. The
            // trailing comma is cut off.
            if (deadLetterJobIds.length() > 0) {
                WfUtils.addLog("wf_deadletterjob",ResManager.loadKDString("激活","ExceptionEvtsListPlugin_6","bos-bec-formplugin"), String.format(ResManager.loadKDString("将异常Id[%s]激活","ExceptionEvtsListPlugin_7","bos-bec-formplugin"), deadLetterJobIds.substring(0, deadLetterJobIds.length() - 1)));
            }
            // Runs whether or not errors happened, so the list always shows the jobs' current
            // state after the attempt.
            ListView listView = (ListView)this.getView();

            listView.clearSelection();
            listView.refresh();
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据。","ExceptionEvtsListPlugin_14","bos-bec-formplugin"));
        }
    }

	/**
	 * Probes the workflow service by requesting its repository service; any exception is shown to
	 * the user and makes the method return false.
	 */
	public boolean checkWorkflowInService(IFormView view) {
		try {
			WorkflowService workflowService = ServiceFactory.getService(WorkflowService.class);
			workflowService.getRepositoryService();
			return true;
		} catch (Exception e) {
			view.showMessage(e.getMessage());
			return false;
		}
	}


	/**
	 * Replaces the default hyperlink action: the focused job opens read-only in its own
	 * evt_deadletterjob form.
	 */
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		args.setCancel(true);
		BaseShowParameter parameter = new BaseShowParameter();
		parameter.setShowTitle(false);
		parameter.setCaption(ResManager.loadKDString("异常信息","ExceptionEvtsListPlugin_9","bos-bec-formplugin"));
		parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
		parameter.getOpenStyle().setTargetKey(TABKEY);
		parameter.setFormId("evt_deadletterjob");
		parameter.setPkId(((ListView) this.getView()).getFocusRowPkId());
		parameter.setStatus(OperationStatus.VIEW);
		IFormView parentView = getTabControlView(this.getView());
		// Overrides the NewTabPage set above, so the form always opens as a main new tab.
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		if (parentView!=null)
		{
			parentView.showForm(parameter);
			this.getView().sendFormAction(parentView);
		}else {
			this.getView().showForm(parameter);
		}
	}

	/**
	 * Same walk as getTargetView, but starting from a view instead of a plugin.
	 */
	public static IFormView getTabControlView(IFormView view) {
		IFormView parentView = view;
		while (true) {
			parentView = parentView.getParentView();
			if (parentView == null) {
				return null;
			}
			if (WfUtils.getPcMainConsole().equals(parentView.getFormShowParameter().getFormId()))
				break;
			Control control = parentView.getControl(TABKEY);
			if (control != null) {
				return parentView;
			}
		}
		return null;
	}

    /**
     * Returns the selection only when exactly one row is chosen; for none or several it shows the
     * matching standard tip and returns null.
     */
    public ListSelectedRowCollection getSelectedRow() {
        ListSelectedRowCollection rows = getSelectedRows();
        StandardTips tips = StandardTips.view(getView());
        if (rows == null || rows.isEmpty()) {
            tips.notSelectRow();
            rows = null;
        } else if (1 < rows.size()) {
            tips.selectMultiRow(rows.size());
            rows = null;
        }
        return rows;
    }

	/**
	 * When a tab for this task is found in the parent's cache it is activated, the list selection
	 * is cleared and the actions are sent to the client; a view without a parent always gives
	 * false.
	 */
	public static boolean hasCurrentPageTab(long taskId, String type, IFormView view) {
		if (view.getParentView() == null)
			return false;
		IFormView formView = getCurrentPageTab(taskId, type, view.getParentView());
		if (formView != null) {
			formView.activate();
			clearSelectData(view);
			view.sendFormAction(formView);
			return true;
		}
		return false;
	}

	/**
	 * Looks the page id up in the given view's page cache and returns the view of that page
	 * without plugins, or null when no id is cached.
	 */
	public static IFormView getCurrentPageTab(long taskId, String type, IFormView view) {
		IFormView formView = null;
		if (null != view) {
			String pageIdkey = getPageIdKey(taskId, type, view);
			IPageCache parentPageCache = view.getService(IPageCache.class);
			String pageId = parentPageCache.get(pageIdkey);
		 if (WfUtils.isNotEmpty(pageId)) {
				formView = view.getViewNoPlugin(pageId);
			}
		}
		return formView;
	}

	/**
	 * Clears the selection only for list views; other views are left as they are.
	 */
	public static void clearSelectData(IFormView formView) {
		if (formView instanceof IListView) {
			IListView view = (IListView) formView;
			view.clearSelection();
		}
	}
}
