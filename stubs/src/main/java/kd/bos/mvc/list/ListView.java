// Stand-in for the platform, written from the project's calls.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.list.ListColumnCompareType;
import kd.bos.list.ListFilterParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.EnableCustomSumEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.DataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** A list view: columns, filters, a data provider, rows and the selection. */
public class ListView extends FormView implements IListView {
    public final List<String> columns = new ArrayList<>();
    public final Map<String, List<ListColumnCompareType>> compareTypes = new LinkedHashMap<>();
    public final List<QFilter> filters = new ArrayList<>();
    private ListDataProvider provider;
    public DynamicObjectCollection rows;
    public final List<Map<String, Object>> formatted = new ArrayList<>();
    public int count;
    private ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private Object focus;
    /** The filter container as the plugins left it: its columns and their compare types. */
    public FilterContainerInitEvent filterContainer;
    private static final Map<String, String> COMPARE_NAMES = Map.of("equal", "等于", "checkboxequal", "等于", "notequal", "不等于", "like", "包含",
            "notlike", "不包含", "isnull", "为空", "isnotnull", "不为空", "greater", "大于", "less", "小于");

    public ListView(FormShowParameter sp, JsonNode meta) { super(sp, meta); }

    private void fireList(java.util.function.Consumer<AbstractListPlugin> e) {
        fire(p -> { if (p instanceof AbstractListPlugin) e.accept((AbstractListPlugin) p); });
    }

    protected DataModel createModel() { return new DataModel(this, DataModel.formType(getFormId(), null), null); }

    protected void load() {
        model.createNewData();
        fire(x -> x.afterCreateNewData(new EventObject(this)));
        fire(x -> x.beforeBindData(new EventObject(this)));
        for (JsonNode c : meta.path("columns")) columns.add(c.asText());
        if (columns.isEmpty()) columns.addAll(DataModel.fieldNames(EntityMetadataCache.getDataEntityType(getEntityId())));
        BeforeCreateListColumnsArgs bc = new BeforeCreateListColumnsArgs(this, columns);
        fireList(x -> x.beforeCreateListColumns(bc));
        List<FilterColumn> filterColumns = new ArrayList<>();
        for (String c : columns) {
            List<ListColumnCompareType> types = offered(c);
            ListColumnCompareTypesSetEvent ct = new ListColumnCompareTypesSetEvent(this, c, types);
            fireList(x -> x.listColumnCompareTypesSet(ct));
            compareTypes.put(c, types);
            filterColumns.add(new SchemeFilterColumn(c, new ArrayList<>(offered(c))));
        }
        meta.path("filters").fieldNames().forEachRemaining(c -> filterColumns.add(new SchemeFilterColumn(c, new ArrayList<>(offered(c)))));
        filterContainer = new FilterContainerInitEvent(this, filterColumns);
        FilterContainerInitArgs fc = new FilterContainerInitArgs(this, filterContainer);
        fireList(x -> x.filterContainerInit(fc));
        fire(x -> x.afterBindData(new EventObject(this)));
        fireList(x -> x.setEnableCustomSum(new EnableCustomSumEvent(this)));
        BeforeCreateListDataProviderArgs bp = new BeforeCreateListDataProviderArgs(this);
        bp.setListDataProvider(new ListDataProvider());
        fireList(x -> x.beforeCreateListDataProvider(bp));
        provider = bp.getListDataProvider();
        refresh();
    }

    /** The compare types the filter offers a field by its kind (a "filters" entry of the registry is a combo of its items). */
    private List<ListColumnCompareType> offered(String c) {
        DynamicProperty p = EntityMetadataCache.getDataEntityType(getEntityId()).getProperty(c);
        String kind = meta.path("filters").has(c) ? "combo" : p != null ? p.kind : "text";
        String ids = kind.equals("date") ? "equal,notequal,isnull,isnotnull,10,11,13,24,61,63,92" : kind.equals("combo") ? "checkboxequal,equal,notequal"
                : kind.matches("long|int|decimal") ? "equal,notequal,greater,less,isnull" : "equal,notequal,like,notlike,isnull,isnotnull";
        List<ListColumnCompareType> types = new ArrayList<>();
        for (String id : ids.split(",")) types.add(new ListColumnCompareType(id, COMPARE_NAMES.getOrDefault(id, id)));
        return types;
    }

    /** The filters the show parameter brings (ListFilterParameter's filter and list). */
    public List<QFilter> presetFilters() {
        List<QFilter> all = new ArrayList<>();
        if (!(sp instanceof ListShowParameter)) return all;
        ListFilterParameter lf = ((ListShowParameter) sp).getListFilterParameter();
        if (lf.getFilter() != null) all.add(lf.getFilter());
        all.addAll(lf.getQFilters());
        return all;
    }

    public String getEntityId() {
        String e = super.getEntityId();
        return e != null ? e : getBillFormId();
    }

    public String getBillFormId() {
        return sp instanceof ListShowParameter ? ((ListShowParameter) sp).getBillFormId() : getFormId();
    }

    /** setFilter, then the provider's rows, then beforePackageData/packageData around them. */
    public void refresh() {
        rows = new DynamicObjectCollection();
        formatted.clear();
        count = 0;
        List<QFilter> user = new ArrayList<>();
        for (QFilter f : filters) user.add(f.copy());
        SetFilterEvent sf = new SetFilterEvent(this, user);
        try {
            fireList(x -> x.setFilter(sf));
        } catch (KDBizException e) {
            showErrorNotification(e.getMessage());
            return;
        }
        List<QFilter> all = presetFilters();
        all.addAll(sf.getQFilters());
        String sel = String.join(",", DataModel.fieldNames(EntityMetadataCache.getDataEntityType(getEntityId())));
        provider.init(getEntityId(), sel, all, meta.path("order").asText(null));
        // Only this single page is ever loaded, up to pagesize rows (100 when the metadata gives
        // none), and nothing here loads another page, whereas the platform's list fetches further
        // pages as the user moves through them.
        rows = provider.getData(0, meta.path("pagesize").asInt(100));
        count = provider.getRealCount();
        BeforePackageDataEvent bp = new BeforePackageDataEvent(this, rows);
        fireList(x -> x.beforePackageData(bp));
        for (DynamicObject row : rows) {
            Map<String, Object> cells = new LinkedHashMap<>();
            for (String c : columns) {
                Object v = row.getDynamicObjectType().getProperty(c) == null ? null : row.get(c);
                PackageDataEvent pd = new PackageDataEvent(this, row, c, v);
                fireList(x -> x.packageData(pd));
                cells.put(c, pd.getFormatValue());
            }
            formatted.add(cells);
        }
    }

    public static Object pkOf(DynamicObject row) {
        Object pk = row.get("id");
        return pk instanceof Number ? (Object) ((Number) pk).longValue() : pk;
    }

    /** The user selects rows (by index); listRowClick follows. */
    public void select(int... indexes) {
        selected = new ListSelectedRowCollection();
        for (int i : indexes) {
            focus = pkOf(rows.get(i));
            selected.add(new ListSelectedRow(focus));
        }
        ListRowClickEvent e = new ListRowClickEvent(this, selected);
        fireList(x -> x.listRowClick(e));
    }

    /** The user clicks a hyperlink cell: billListHyperLinkClick, else the bill opens (beforeShowBill). */
    public void link(int index, String field) {
        focus = pkOf(rows.get(index));
        HyperLinkClickArgs a = new HyperLinkClickArgs(this, field);
        fireList(x -> x.billListHyperLinkClick(a));
        if (a.isCancel()) return;
        BillShowParameter bp = new BillShowParameter();
        bp.setFormId(getBillFormId());
        bp.setPkId(focus);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, bp);
        fireList(x -> x.beforeShowBill(e));
        if (!e.isCancel()) showForm(e.getParameter());
    }

    public ListSelectedRowCollection getSelectedRows() { return selected; }
    public Object getFocusRowPkId() { return focus; }
    public void clearSelection() { selected = new ListSelectedRowCollection(); }

    protected ListSelectedRowCollection operationRows() { return selected; }

    protected OperationResult execute(String key, String type, ListSelectedRowCollection rows, FormOperate op) {
        OperationResult r = new OperationResult();
        if (rows.isEmpty() && !type.equals("new") && !type.equals("refresh")) {
            r.setSuccess(false);
            r.setMessage(ResManager.loadKDString("请选择要执行的数据。", "ListView_0", "bos-list"));
            return r;
        }
        if (type.equals("new")) {
            BillShowParameter bp = new BillShowParameter();
            bp.setFormId(getBillFormId());
            showForm(bp);
        } else if (type.equals("donothing")) {
            for (ListSelectedRow row : rows) r.getSuccessPkIds().add(row.getPrimaryKeyValue());
        } else if (!type.equals("refresh")) {
            r = OperationServiceHelper.executeOperate(key, getEntityId(), pks(rows), op.getOption());
            if (type.equals("delete")) clearSelection();
        }
        if (!type.equals("new") && !type.equals("donothing")) refresh();
        return r;
    }
}
