/*
 * Drives the event consumption log list over the evt_hijob entity. setFilter blocks any query
 * whose createdate range spans more than seven days, and a row hyperlink opens that row's detail
 * form. A custom data provider replaces the default one to page, sort and count the rows. It also
 * masks each row's executor through PluginUtil and swaps a JSON exception message for the current
 * language's text. Custom totals are switched off.
 */
package kd.bos.bec.log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.base.BaseShowParameter;
import kd.bos.bec.util.PluginUtil;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.list.QueryResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.EnableCustomSumEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;

/**
 * 事件消费日志列表插件
 */
public class EventHiLogListPlugin extends AbstractListPlugin implements ClickListener, IConfirmCallBack {

	private static Log logger = LogFactory.getLog(EventHiLogListPlugin.class);

	@Override
	public void setFilter(SetFilterEvent e) {
		List<QFilter> qfilters = e.getQFilters();
		// check returns false only for a createdate filter whose end lies past its start plus
		// seven days, and the exception then stops the query.
		if (!check(qfilters, "createdate")) {
			throw new KDBizException(ResManager.loadKDString("执行时间查询范围不能超过7天。", "EvtSubscriptionDurationList_1",
					"bos-bec-formplugin", new Object[0]));
		}
	}

	/**
	 * Reads the range from each filter's text form rather than from its values: the first
	 * single-quoted literal is the start and the second is the end, both in yyyy-MM-dd HH:mm:ss.
	 * Filters on other properties, or without nested conditions, are skipped.
	 */
	private boolean check(List<QFilter> qfilters, String dateProperty) {
		// 不存在执行时间范围
		boolean checkResult = true;
		if (!(qfilters == null || qfilters.isEmpty())) {
			for (QFilter filter : qfilters) {
				if (!dateProperty.equals(filter.getProperty()))
					continue;
				else {
					String filterStr = filter.toString();
					List<QFilter.QFilterNest> qfilterNests = filter.getNests(true);
					if (qfilterNests == null || qfilterNests.isEmpty())
						continue;
					String startTime = null;
					String endTime = null;
					// 取出第一个单引号内的字符串
					filterStr = filterStr.substring(filterStr.indexOf('\'') + 1);
					// 取出第一个单引号之前的字符串
					startTime = filterStr.substring(0, filterStr.indexOf('\''));
					// 取出第三个单引号内的字符串
					filterStr = filterStr.substring(filterStr.indexOf('\'') + 1);
					filterStr = filterStr.substring(filterStr.indexOf('\'') + 1);
					endTime = filterStr.substring(0, filterStr.indexOf('\''));
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					try {
						Date startDate = simpleDateFormat.parse(startTime);
						Calendar cal = Calendar.getInstance();
						cal.setTime(startDate);
						// 开始时间加7天
						cal.add(Calendar.DAY_OF_WEEK, 7);
						// Adding to DAY_OF_WEEK moves the date forward by whole days, across week
						// and month boundaries, so this is the start plus seven days.
						startDate = cal.getTime();
						Date endDate = simpleDateFormat.parse(endTime);
						// Example: a start of day 1 00:00:00 gives a limit of day 8 00:00:00; an
						// end exactly at the limit compares 0 and passes, while one second later
						// compares positive and fails.
						int compare = endDate.compareTo(startDate);
						if (compare <= 0) {
							// 没有超过7天
							checkResult = true;
						} else {
							// 超过7天
							return false;
						}
					} catch (ParseException px) {
						// 解析失败时查询原始数据
						return checkResult;
					}
				}
			}
			return checkResult;
		} else {
			// 为null或者没有元素时返回true,执行时间范围不存在,允许查询全部数据
			return true;
		}
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		String entityNumber = "evt_hijob";
		// Default navigation is cancelled so the row opens as the evt_hijob form in view mode,
		// with the focused row's primary key passed both as the pk and as the FID custom
		// parameter.
		args.setCancel(true);
		BaseShowParameter parameter = new BaseShowParameter();
		parameter.setShowTitle(false);
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		parameter.getOpenStyle().setTargetKey("_submaintab_");
		parameter.setFormId(entityNumber);
		parameter.setPkId(((ListView) getView()).getFocusRowPkId());
		parameter.setStatus(OperationStatus.VIEW);
		parameter.setCustomParam("FID", ((ListView) getView()).getFocusRowPkId());
		// When a tab control view exists, the form opens in its main tab and this view's actions
		// are pushed to it; otherwise it opens as a non-modal window.
		IFormView parentView = PluginUtil.getTabControlView(getView());
		if (parentView != null) {
			// 远程单据在主选项卡中打开
			parentView.showForm(parameter);
			// 刷新远程指定视图缓存
			getView().sendFormAction(parentView);
		} else {
			parameter.getOpenStyle().setShowType(ShowType.NonModal);
			getView().showForm(parameter);
		}
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		super.beforeCreateListDataProvider(args);
		// Swaps in the provider below so that list paging, counting and row post-processing all go
		// through it.
		args.setListDataProvider(new LogDataProvider());
	}

	/**
	 * Runs two separate queries on evt_hijob with the list's current filters: getData for one page
	 * and getRealCount for the total.
	 */
	private static class LogDataProvider extends ListDataProvider {

		private QueryResult queryResult = null;

		public QueryResult getQueryResult() {
			return queryResult;
		}

		public void setQueryResult(QueryResult queryResult) {
			this.queryResult = queryResult;
		}

		public DynamicObjectCollection getData(int start, int limit) {
			// 获取获取排序条件
			String orderBy = getOrderByExpr();
			// createdate desc is always part of the ordering: it is the whole order when none is
			// set, and a trailing tiebreaker when the user's order doesn't mention createdate.
			if (PluginUtil.isEmpty(orderBy)) {
				orderBy = "createdate desc";
			}else {
				if(!orderBy.contains("createdate")) {
					orderBy = orderBy + ",createdate desc";
				}
			}
			String properties = "id, lockownerid, exclusive, executionid, processinstanceid, retries, duedate, repeat, jobhandlertype, businesskey, operation, entitynumber, elementid,"
					+ "createdate, modifydate, srcjobid, executor, success, endtime, duration, state, source, rootjobid, bizkey, srctraceid, rooteventinstid,exceptionmessage, roottraceno";
			queryResult = new QueryResult();
			QFilter[] qFilters = getFilters(getQFilters());
			String entityNumber = "evt_hijob";
			// Reads at most start + limit rows and then keeps only the last limit of them; for
			// example, start 40 with limit 20 reads the top 60 rows and returns rows 40 to 59.
			try (DataSet ds = QueryServiceHelper.queryDataSet("GetEvtJobDataCmd", entityNumber, properties, qFilters,
					orderBy, start + limit)) {
				// 只取当前页的数据
				DynamicObjectCollection taskDataResultCollection = ORM.create().toPlainDynamicObjectCollection(ds,
						start, limit);
				if (taskDataResultCollection != null && taskDataResultCollection.size() > 0) {
					// 处理执行人ip信息
					for (DynamicObject dyn : taskDataResultCollection) {
						// 处理执行人ip
						dyn.set("executor", PluginUtil.desensitizeIP(dyn.getString("executor")));
						// 处理异常信息 国际化
						String exceptionMessage = dyn.getString("exceptionmessage");
						// A message wrapped in braces is treated as a JSON map from language code
						// to text. If the map holds the request's language, that entry replaces
						// the raw text; otherwise, or when parsing fails and a warning is logged,
						// the raw text stays.
						if (exceptionMessage != null && exceptionMessage.startsWith("{")
								&& exceptionMessage.endsWith("}")) {
							try {
								String lang = RequestContext.get().getLang().toString();
								Map<String, String> logMap = SerializationUtils.fromJsonString(exceptionMessage,
										Map.class);
								if (logMap != null && logMap.containsKey(lang)) {
									exceptionMessage = logMap.get(lang);
									dyn.set("exceptionmessage", exceptionMessage);
								}
							} catch (Throwable e) {
								logger.warn("Log Json is faile : message :" + WfUtils.getExceptionStacktrace(e));
							}
						}
					}
				}
				queryResult.setCollection(taskDataResultCollection);
				return taskDataResultCollection;
			}
		}

		public int getRealCount() {
			// 获取获取过滤条件
			QFilter[] qFilters = getFilters(getQFilters());
			String entityNumber = "evt_hijob";
			// Like getData, no filters counts all rows.
			try (DataSet ds = QueryServiceHelper.queryDataSet("getBecLogRealCount", entityNumber, "count(1) count",
					qFilters, null)) {
				// An empty or missing result counts as zero; otherwise the value comes from the
				// count(1) column aliased count.
				if (null == ds || !ds.hasNext()) {
					return 0;
				}
				// 获取 count(*) 结果
				return ds.next().getInteger("count");
			}
		}

		private QFilter[] getFilters(List<QFilter> filterList) {
			if (null == filterList || filterList.size() < 1) {
				return null;
			}
			// 将list转为QFilter[]
			return filterList.toArray(new QFilter[0]);
		}
	}

	@Override
	public void setEnableCustomSum(EnableCustomSumEvent args) {
		// 不开启自定义合计
		args.setEnableCustomSum(false);
		super.setEnableCustomSum(args);
	}

}
