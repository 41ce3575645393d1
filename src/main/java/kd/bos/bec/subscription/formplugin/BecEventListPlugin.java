/*
 * Backs the event-definition list (evt_event): it sets the list caption, checks delete and
 * subscription operations before they run, and acts after enable, disable, refresh and
 * subscription operations. After an operation it first reads the numberview of every record that
 * succeeded, and the enable and disable log entries use those values. For enable and disable it
 * clears the event-group cache and the event and subscription map caches for the affected event
 * numbers. After the subscription operation it opens the subscriptions of the one chosen event in
 * a new main tab. No state is kept in fields, so each handler works only from its event arguments
 * and the view.
 */
package kd.bos.bec.subscription.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.util.PluginUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;

public class BecEventListPlugin extends AbstractListPlugin implements ClickListener {

	public static final String BARDELETE = "bardelete";
	public static final String EVT_EVENT = "evt_event";

	/**
	 * The two flags are read from evt_event before a delete, and a row only blocks the delete when
	 * both are true.
	 */
	private static final String ISPREINSDATA = "ispreinsdata";
	private static final String ISMODIFIED = "ismodified";
	private static final String EVT_SUBSCRIPTION = "evt_subscription";

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		FormShowParameter showParameter = (FormShowParameter) e.getSource();
		showParameter.setCaption(ResManager.loadKDString("事件定义", "BecEventListPlugin_0", "bos-bec-formplugin", new Object[0]));
	}

	@Override
	public void afterCreateNewData(EventObject evt) {
		PluginUtil.eventNumberViewRepair();
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		Object source = evt.getSource();
		ListSelectedRowCollection ids = evt.getListSelectedData();
		// The flags are loaded for every selected id. The first row with both flags set cancels
		// the whole operation and shows a tip notification, so none of the selected rows is
		// deleted.
		if (source instanceof Delete) {
			List<Object> list = PluginUtil.collectionToList(ids);
			DynamicObjectCollection dyObjs = QueryServiceHelper.query(EVT_EVENT, ISPREINSDATA + "," + ISMODIFIED, new QFilter[] { new QFilter("id", "in", list) });
			for (int i = 0; i < dyObjs.size(); i++) {
				if (dyObjs.get(i).getBoolean(ISPREINSDATA) && dyObjs.get(i).getBoolean(ISMODIFIED)) {
					getView().showTipNotification(ResManager.loadKDString("预置事件不能删除。", "BecEventListPlugin_1", "bos-bec-formplugin", new Object[0]),
							3000);
					evt.setCancel(Boolean.TRUE);
					return;
				}
			}
		} else if (source instanceof Donothing) {
			Donothing op = (Donothing) source;
			String opKey = op.getOperateKey();

			if (EVT_SUBSCRIPTION.equals(opKey)) {
				// afterDoOperation opens the subscriptions of a single event, so this operation
				// needs exactly one selected row. With no row or with two or more rows, it is
				// cancelled and a prompt is shown.
				if (ids.size() > 1 || ids.size() == 0) {
					evt.setCancel(Boolean.TRUE);
					getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "EvtAbnormalSubsListPlugin_1", "bos-bec-formplugin", new Object[0]));
				}
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		// This builds a comma-terminated list of the numberview of every record that succeeded:
		// records numbered A and B give "A,B,". It runs for any operation with a result, but the
		// value is only used in the enable and disable log entries.
		StringBuilder eventNumberView = new StringBuilder();
		if (null != evt.getOperationResult()) {
			List<Object> ids = evt.getOperationResult().getSuccessPkIds();
			QFilter[] filters = { new QFilter("id", "in", ids) };
			DynamicObjectCollection eventEntities = QueryServiceHelper.query(EVT_EVENT, "id,numberview", filters);
			for (int i = 0; i < eventEntities.size(); i++) {
				eventNumberView.append(eventEntities.get(i).get("numberview")).append(",");
			}

		}
		String key = evt.getOperateKey();
		if ("enable".equals(key)) {
			enableOrDisableEvent(evt, true);
			// The operation name written to the log is always the zh_CN text of the resource,
			// whatever the user's locale.
			final String enableName = ResManager.getLocaleString("启用", "BecEventListPlugin_4", "bos-bec-formplugin").getLocaleValue_zh_CN();
			WfUtils.addOpLog(EVT_EVENT, "enable", enableName,
					new MultiLangEnumBridge("编号“%s”启用成功。", "BecEventListPlugin_2", "bos-bec-formplugin"), new Object[] { eventNumberView });

		} else if ("disable".equals(key)) {
			enableOrDisableEvent(evt, false);
			final String disableName = ResManager.getLocaleString("禁用", "BecEventListPlugin_5", "bos-bec-formplugin").getLocaleValue_zh_CN();
			WfUtils.addOpLog(EVT_EVENT, "disable", disableName,
					new MultiLangEnumBridge("编号“%s”禁用成功。", "BecEventListPlugin_3", "bos-bec-formplugin"), new Object[] { eventNumberView });

		} else if ("refresh".equals(key)) {
			// The delete button is re-enabled before the selection is cleared and the list
			// reloaded.
			getView().setEnable(Boolean.TRUE, new String[] { BARDELETE });
			refresh();
		} else if (EVT_SUBSCRIPTION.equals(key)) {
			// Only the first successful id is used. Appending it to this view's page id gives each
			// event its own tab page, and the list filter keeps only subscriptions whose event.id
			// equals that id.
			if (evt.getOperationResult().isSuccess() && evt.getOperationResult().getSuccessPkIds().size() > 0) {
				ListShowParameter showParameter = new ListShowParameter();
				showParameter.setBillFormId(EVT_SUBSCRIPTION);
				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				showParameter.setPageId(getView().getPageId() + evt.getOperationResult().getSuccessPkIds().get(0));
				showParameter.getListFilterParameter().getQFilters().add(new QFilter("event.id", "=", evt.getOperationResult().getSuccessPkIds().get(0)));
				getView().showForm(showParameter);
			}
		}
	}

	private void refresh() {
		final IListView view = (IListView) getView();
		view.clearSelection();
		view.refresh();
	}

	@Override
	public void listRowClick(ListRowClickEvent evt) {

		PluginUtil.judgePreinsData(evt.getListSelectedRowCollection(), this, EVT_EVENT);
	}

	/**
	 * 清除启用/禁用成功的事件所涉及的事件、订阅缓存。
	 */
	private void enableOrDisableEvent(AfterDoOperationEventArgs evt, boolean enable) {
		// Returns early when no key succeeded or no event rows are found. Each event number takes
		// its prefix before the first dot as its cache group, so "abc.save" gives "abc", and a
		// number with no dot goes to "defaultGroup". The set removes each group only once. The
		// subscription and event map entries are then cleared in one call each for all the
		// numbers.
		List<Object> savedPks = evt.getOperationResult().getSuccessPkIds();
		if (savedPks == null || savedPks.size() < 1) {
			return;
		}
		DynamicObjectCollection events = QueryServiceHelper.query(EVT_EVENT, "id,number", new QFilter("id", "in", savedPks).toArray());
		if (events == null || events.size() < 1) {
			return;
		}
		Set<String> entityNumberSet = new HashSet<>();
		List<String> eventNumList = new ArrayList<>(4);
		for (DynamicObject obj : events) {
			String evtNumber = obj.getString("number");
			eventNumList.add(evtNumber);
			if (evtNumber.contains(".")) {
				entityNumberSet.add(evtNumber.split("\\.")[0]);
			} else {
				entityNumberSet.add("defaultGroup");
			}
		}
		if (!entityNumberSet.isEmpty()) {
			for (String entityNum : entityNumberSet) {
				EvtCacheHelper.removeCacheEvent(entityNum);
			}
		}
		EvtCacheHelper.removeCacheSubscriptionMap(eventNumList);
		EvtCacheHelper.removeCacheEventMap(eventNumList);

	}

}
