/*
 * Serves a list of event subscriptions ranked by execution time, with totals and per-completion
 * averages summed from collected instance statistics. setFilter rejects any execution-time range
 * longer than seven days before the list queries. beforeCreateListDataProvider swaps in
 * LogDataProvider, whose getData builds the SQL itself from the list's current filters and sort
 * order. Clicking a row's link opens the completed jobs for that row in a new tab, while the bill
 * button acts on exactly one selected row, obtained through getSelectedRow.
 */
package kd.bos.bec.devops;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.bec.util.PluginUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.EnableCustomSumEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;

public class EvtSubscriptionDurationList extends AbstractListPlugin implements ClickListener, IConfirmCallBack {

  /**
   * Toolbar item key that itemClick reacts to; registerListener also registers it for clicks.
   */
  public static final String BTNBILL = "btnbill";
  /**
   * Target key given to the open style, so the job list opened from a link lands in this tab
   * container.
   */
  public static final String TABKEY = "_submaintab_";

  @Override
  public void setFilter(SetFilterEvent e) {
    List<QFilter> qfilters = e.getQFilters();
    // Runs the seven-day check on the createdate filter only; a false result stops the query with
    // a business exception, so no data is loaded for that range.
    boolean checkResult = check(qfilters, "createdate");

    if (!checkResult) {
      throw new KDBizException(
          ResManager.loadKDString("执行时间查询范围不能超过7天。", "EvtSubscriptionDurationList_1", "bos-bec-formplugin"));
    }
  }

  /**
   * 时间验证
   */
  private boolean check(List<QFilter> qfilters, String date) {

    // Returns true unless some createdate range is found whose end lies after its start plus seven
    // days; an absent or empty filter list passes.
    boolean checkResult = true;
    if (qfilters == null || qfilters.isEmpty()) {
      return checkResult;
    }
    for (QFilter filter : qfilters) {
      if (!date.equals(filter.getProperty())) {
        continue;
      }
      String filterStr = filter.toString();
      List<QFilter.QFilterNest> qfilterNests = filter.getNests(true);
      // A createdate filter without nested conditions carries no second bound, so it is not
      // checked.
      if (qfilterNests == null || qfilterNests.isEmpty()) {
        continue;
      }
      String startTime = null;
      String endTime = null;
      // The start and end are cut from the filter's text: the first quoted literal becomes
      // startTime, the next two quotes are skipped past, and the second quoted literal becomes
      // endTime, so the text must hold both bounds as its first two quoted literals.
      filterStr = filterStr.substring(filterStr.indexOf('\'') + 1);
      startTime = filterStr.substring(0, filterStr.indexOf('\''));
      filterStr = filterStr.substring(filterStr.indexOf('\'') + 1);
      filterStr = filterStr.substring(filterStr.indexOf('\'') + 1);
      endTime = filterStr.substring(0, filterStr.indexOf('\''));
      SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      Date startDate;
      try {
        startDate = simpleDateFormat.parse(startTime);
        Calendar cal = Calendar.getInstance();
        cal.setTime(startDate);
        // Adding 7 to DAY_OF_WEEK moves the date forward seven whole days. Example: a start on
        // Monday at 08:00 gives a limit of the next Monday at 08:00; an end exactly at that limit
        // gives compare 0 and passes, and one second later gives 1 and fails.
        cal.add(Calendar.DAY_OF_WEEK, +7);
        startDate = cal.getTime();
        Date endDate = simpleDateFormat.parse(endTime);
        int compare = endDate.compareTo(startDate);
        if (compare <= 0) {
          continue;
        } else {
          // One range over the limit is enough to fail the whole filter list.
          return false;
        }
      } catch (ParseException px) {
        return checkResult;
      }
    }
    return checkResult;
  }

  @Override
  public void filterContainerInit(FilterContainerInitArgs args) {
    // The filter container is adjusted through PluginUtil before it is shown, the same way the
    // error list in this package does it.
    PluginUtil.removeCobPassDate(args.getFilterContainerInitEvent());
  }

  @Override
  public void registerListener(EventObject e) {
    // Both the businesskey control and the bill button report their clicks to this plugin.
    this.addClickListeners("businesskey", BTNBILL);
  }

  @Override
  public void billListHyperLinkClick(HyperLinkClickArgs args) {
    // Cancelling the default hyperlink action keeps the platform from opening its own form, so
    // only the list built here is shown.
    args.setCancel(true);
    ListShowParameter parameter = new ListShowParameter();
    parameter.setShowTitle(false);
    parameter.getOpenStyle().setShowType(ShowType.NonModal);
    parameter.getOpenStyle().setTargetKey(TABKEY);
    parameter.setBillFormId("evt_hijob");
    parameter.setFormId("bos_list");
    ListFilterParameter listFilterParameter = new ListFilterParameter();
    // The job list is limited to rows whose executionid equals the focused row's key, and to jobs
    // whose state is completed.
    QFilter qFilter = new QFilter("executionid", "=", ((IListView) this.getView()).getFocusRowPkId());
    QFilter completedFilter = new QFilter("state", "=", "completed");
    listFilterParameter.setFilter(qFilter.and(completedFilter));
    parameter.setListFilterParameter(listFilterParameter);
    // This show type is set after NonModal, so the form is shown as a main new tab page in the
    // TABKEY container.
    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
    this.getView().showForm(parameter);
  }

  @Override
  public void itemClick(ItemClickEvent evt) {
    String key = evt.getItemKey();
    if (BTNBILL.equals(key)) {
      ListSelectedRowCollection rows = getSelectedRow();
      if (rows != null) {
        // getSelectedRow guarantees exactly one row here, so the first row is the selected one;
        // its key is cast to Long, which assumes a numeric primary key.
        Long jobrecordid = (Long) (rows.get(0).getPrimaryKeyValue());
        PluginUtil.existBill(this, rows, jobrecordid);
      }
    }

  }

  /**
   * Returns the selection only when exactly one row is chosen. For none or several, it shows a
   * two-second tip and returns null, which callers must test for. Example: three selected rows
   * show the count 3 and yield null.
   */
  public ListSelectedRowCollection getSelectedRow() {
    ListSelectedRowCollection rows = this.getSelectedRows();
    if (rows != null && !rows.isEmpty()) {
      int count = rows.size();
      if (1 < count) {
        this.getView().showTipNotification(
            String.format(ResManager.loadKDString("请选择一行数据，您当前选择了%s行。", "EventLogListPlugin_2", "bos-bec-formplugin"),
                new Object[]{count}), 2000);
        rows = null;
      }
    } else {
      this.getView().showTipNotification(
          ResManager.loadKDString("请选择要执行的数据。", "EventLogListPlugin_3", "bos-bec-formplugin"), 2000);
      rows = null;
    }

    return rows;
  }

  @Override
  public void beforeCreateListDataProvider(final BeforeCreateListDataProviderArgs args) {
    super.beforeCreateListDataProvider(args);
    // Replacing the provider makes every page of this list come from LogDataProvider's own SQL
    // instead of the bound entity's query.
    args.setListDataProvider(new LogDataProvider());
  }

  /**
   * 从字段的执行总时间算出平均执行时间
   */
  private static class LogDataProvider extends ListDataProvider {

    /**
     * Holds the rows and count of the most recent getData call; it is rebuilt on each call, so
     * getQueryResult reflects only the last page loaded.
     */
    private QueryResult queryResult = null;

    public QueryResult getQueryResult() {
      return queryResult;
    }

    /**
     * 注意：
     * 查询select top %d 时要包含列表排序后的前start条数据。
     */
    @Override
    public DynamicObjectCollection getData(final int start, final int limit) {

      // Without a user sort, the subscriptions with the largest completed duration come first.
      String orderBy = getOrderByExpr();
      if (PluginUtil.isEmpty(orderBy)) {
        orderBy = "completedduration desc";
      }
      String lang = RequestContext.get().getLang().toString();
      List<Object> filterParams = new ArrayList<>();
      String filterStr = buildFilter(filterParams);
      String createDate = null;
      // The last createdate filter found is kept as text and later inlined into the inner query.
      QFilter[] filters = this.getQFilters().toArray(new QFilter[]{});
      for (int i = 0; i < filters.length; i++) {
        if ("createdate".equalsIgnoreCase(filters[i].getProperty())) {
          createDate = filters[i].toString();
        }
      }
      StringBuilder sql = new StringBuilder();
      sql.append("select top ");
      // The database returns the first start plus limit rows, and toPlainDynamicObjectCollection
      // then skips start of them. Example: start 20 and limit 10 ask for the top 30 and keep rows
      // 20 to 29.
      sql.append(start + limit);
      sql.append(" D.completedtotal,");
      sql.append("D.total,");
      sql.append("A.fnumber subscriptionnumber,");//普通符阅
      sql.append(
          "case when B.fname is null then A.fname else B.fname end  subscriptionname,");//普通符阅
      sql.append("case when C.fname is null then E.fname else C.fname end  servicename,");
      sql.append("D.id subscriptionid,");
      sql.append("D.id,");
      sql.append("D.erroredtotal,");
      sql.append("D.subfullduration,");
      sql.append("D.avgsubfullduration,");
      sql.append("D.completedduration,");
      sql.append("D.avgcompletedduration ");
      // The inner query sums the statistics per subscription and divides durations by the
      // completed count, with a zero count giving 0 instead of a division. Example:
      // subfullduration 900 over completedtotal 3 gives avgsubfullduration 300.
      sql.append(
          "from (select fsubscriptionid id,sum(ferroredtotal) erroredtotal,sum(fcompletedtotal) completedtotal,sum(fsubfullduration) subfullduration, "
              + "sum(ftotal) total,case sum(fcompletedtotal) when 0 then 0 else sum(fsubfullduration) / sum(fcompletedtotal) end avgsubfullduration,"
              + "sum(fcompletedduration) completedduration, case sum(fcompletedtotal) when 0 then 0 else sum(fcompletedduration) / sum(fcompletedtotal) end avgcompletedduration "
              + "from t_wf_evtinstancecollect ");
      if (createDate != null) {
        // The date filter goes inside the grouped subquery, with its property renamed to the
        // column fcreatedate. It therefore limits which statistics rows are summed, not which
        // subscriptions show.
        sql.append("where ").append(PluginUtil.convertDateToKsqlFormat(
            createDate.replaceAll("createdate", "fcreatedate")));
      }
      sql.append(" group by fsubscriptionid)D ");
      sql.append("left join t_evt_subscription A on D.id = A.fid ");//普通符阅
      // Localized names come from the two language tables for the current language; when no
      // translation exists, the case expressions above fall back to the base table names.
      sql.append("left join t_evt_subscription_l B on A.fid = B.fid and B.flocaleid = ? ");//普通符阅
      sql.append("left join t_evt_service_l C on A.fservice = C.fid and C.flocaleid = ? ");
      sql.append("left join t_evt_service E on A.fservice = E.fid ");
      // Keeps only grouped ids that match an existing subscription, because the left join leaves
      // A.fnumber null otherwise.
      sql.append("where A.fnumber is not null ");
      if (!WfUtils.isEmpty(filterStr)) {
        sql.append("AND ").append(filterStr);
      }
      sql.append("order by ");
      sql.append(orderBy);

      queryResult = new QueryResult();
      List<Object> allParams = new ArrayList<>();
      // Parameter order must follow placeholder order: the two flocaleid values first, then the
      // like patterns from buildFilter.
      allParams.add(lang);
      allParams.add(lang);
      allParams.addAll(filterParams);
      try (DataSet ds = DB.queryDataSet("EvtSubscriptionDurationList.queryGridData",
          DBRoute.workflow,
          sql.toString(), allParams.toArray())) {
        DynamicObjectCollection results = ORM.create().toPlainDynamicObjectCollection(ds, start,
            limit);
        // An empty or typeless result is replaced by an empty collection with a count of 0, so the
        // list shows no rows rather than failing.
        if (null == results || results.getDynamicObjectType() == null || 0 == results.size()) {
          queryResult.setCollection(new DynamicObjectCollection(new DynamicObjectType(), new Object()));
          queryResult.setDataCount(0);
          return queryResult.getCollection();
        }

        queryResult.setCollection(results);
        // The total counts every subscription the query finds, not only this page's rows.
        queryResult.setDataCount(PluginUtil.countGroupedRows("EvtSubscriptionDurationList.queryGridCount", sql.toString(), allParams.toArray()));
        return results;
      }

    }

    /**
     * Turns every ftlike filter with a non-empty value into like conditions on the subscription
     * number joined by or, adding one pattern to params per placeholder. A value containing # uses
     * the text after the first #, and a backspace character in that text splits it into several
     * patterns. Example: a#x\by gives two conditions, with %x% and %y%.
     */
    private String buildFilter(List<Object> params) {
      List<QFilter> filters = this.getQFilters();
      StringBuilder sb = new StringBuilder();
      if (filters.isEmpty()) {
        return sb.toString();
      } else {
        int len = filters.size();
        for (int j = 0; j < len; j++) {
          QFilter f = filters.get(j);
          if (f.getCP().equals("ftlike") && WfUtils.isNotEmptyString(f.getValue())) {
            if (sb.length() > 0) {
              sb.append(" or ");
            }
            String value = f.getValue().toString();
            if (value.contains("#")) {
              String like = value.split("#")[1];
              if (like.contains("\b")) {
                String[] items = like.split("\b");
                for (int i = 0; i < items.length; i++) {
                  sb.append(" A.FNUMBER like ?");//普通符阅
                  params.add("%" + items[i] + "%");
                  if (i != items.length - 1) {
                    sb.append(" or ");
                  }
                }
              } else {
                sb.append(" A.FNUMBER like ?");//普通符阅
                params.add("%" + like + "%");
              }
            } else {
              // Without a #, the value is bound as it stands, with no % added.
              sb.append(" A.FNUMBER like ?");//普通符阅
              params.add(value);
            }
          }
        }
      }
      return sb.toString();
    }
  }

  @Override
  public void setEnableCustomSum(EnableCustomSumEvent args) {
    // Custom summing is turned off before the base handling runs.
    args.setEnableCustomSum(false);
    super.setEnableCustomSum(args);
  }
}
