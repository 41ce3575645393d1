// Stand-in for the platform, written from the project's calls.
package kd.bos.host;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.entity.filter.CompareType;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.host.db.Db;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.DataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;

/** The stand-in host: opens forms from bec/forms.json, plays the user's actions, records what the views showed. */
public final class Host {
    private static JsonNode forms;
    private static final Map<String, FormView> views = new LinkedHashMap<>();
    private static final List<FormView> stack = new ArrayList<>();
    private static FormView root;
    /** Every notification, opened and closed form and returned data, in order. */
    public static final List<String> log = new ArrayList<>();
    /** The data closed views handed to their parents. */
    public static final List<Object> returned = new ArrayList<>();

    private Host() { }

    /** A form's registry entry (an empty node for a form the registry does not know). */
    public static synchronized JsonNode form(String formId) {
        if (forms == null) {
            try (InputStream in = Host.class.getResourceAsStream("/bec/forms.json")) {
                forms = new ObjectMapper().readTree(in);
            } catch (Exception e) {
                throw new IllegalStateException("cannot read bec/forms.json", e);
            }
        }
        JsonNode n = formId == null ? null : forms.get(formId);
        return n != null ? n : JsonNodeFactory.instance.objectNode();
    }

    public static List<String> formIds() {
        form(null);
        List<String> ids = new ArrayList<>();
        forms.fieldNames().forEachRemaining(ids::add);
        return ids;
    }

    /** The registry entry of the bill form of an entity. */
    public static JsonNode entityForm(String entity) {
        for (String id : formIds())
            if (entity.equals(form(id).path("entity").asText()) && form(id).has("operations")) return form(id);
        return form(entity);
    }

    /** Empty database, no open view, empty record. */
    public static void reset() {
        Db.reset();
        views.clear();
        stack.clear();
        root = null;
        log.clear();
        returned.clear();
    }

    /** Runs SQL statements (or a .sql file); a select logs its rows. Returns the rows changed. */
    public static int sql(String sqlOrFile) throws java.io.IOException {
        String text = sqlOrFile.trim().endsWith(".sql") && Files.exists(Path.of(sqlOrFile.trim())) ? Files.readString(Path.of(sqlOrFile.trim())) : sqlOrFile;
        int n = 0;
        StringBuilder s = new StringBuilder();
        boolean quoted = false;
        for (char c : (text + ";").toCharArray()) {
            if (c == '\'') quoted = !quoted;
            if (c != ';' || quoted) {
                s.append(c);
                continue;
            }
            String st = s.toString().trim();
            s.setLength(0);
            if (st.isEmpty()) continue;
            if (st.toLowerCase().startsWith("select")) for (Map<String, Object> r : Db.rows(st)) log.add("row: " + r);
            else n += Db.exec(st);
        }
        return n;
    }

    public static IFormView open(String formId) { return open(formId, new LinkedHashMap<>()); }

    /** Opens a bill on the record with this primary key. */
    public static IFormView open(String formId, Object pkId) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("pkId", pkId);
        return open(formId, p);
    }

    /** Opens a form from the main console; "pkId" names a bill's record, other entries are custom parameters. */
    public static IFormView open(String formId, Map<String, Object> params) {
        String kind = form(formId).path("kind").asText();
        FormShowParameter p = kind.equals("list") ? new ListShowParameter() : kind.equals("bill") ? new BillShowParameter() : new FormShowParameter();
        if (p instanceof ListShowParameter) ((ListShowParameter) p).setBillFormId(formId);
        p.setFormId(kind.equals("list") ? "bos_list" : formId);
        for (Map.Entry<String, Object> e : params.entrySet()) {
            if (e.getKey().equals("pkId") && p instanceof BillShowParameter) {
                ((BillShowParameter) p).setPkId(e.getValue() instanceof String ? (Object) Long.valueOf((String) e.getValue()) : e.getValue());
                ((BillShowParameter) p).setStatus(OperationStatus.EDIT);
            } else p.setCustomParam(e.getKey(), e.getValue());
        }
        p.setCloseCallBack(new CloseCallBack(Host.class.getName(), "host"));
        return showForm(p, root());
    }

    /** Opens a form as a modal child of a view with custom parameters, the way a parent's plugin shows it. */
    public static IFormView child(IFormView parent, String formId, Map<String, Object> params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.getCustomParams().putAll(params);
        p.setCloseCallBack(new CloseCallBack(Host.class.getName(), "host"));
        return showForm(p, (FormView) parent);
    }

    public static ListView list(String formId) { return list(formId, new LinkedHashMap<>()); }

    /** Opens the list of a bill form (or a list form) with custom parameters. */
    public static ListView list(String formId, Map<String, Object> params) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId(formId);
        p.getCustomParams().putAll(params);
        return (ListView) showForm(p, root());
    }

    private static FormView root() {
        if (root == null) {
            FormShowParameter p = new FormShowParameter();
            p.setFormId(WfUtils.getPcMainConsole());
            root = FormView.open(p, null);
            stack.clear();
        }
        return root;
    }

    public static void set(IFormView v, String field, Object value) { v.getModel().setValue(field, value); }

    public static void set(IFormView v, String field, Object value, int row) { v.getModel().setValue(field, value, row); }

    public static void click(IFormView v, String key) { ((FormView) v).click(key); }

    public static void item(IFormView v, String key) { ((FormView) v).itemClick(key); }

    /** Selects list rows, or rows of the form's first entry grid, by index. */
    public static void select(IFormView v, int... rows) {
        if (v instanceof ListView) {
            ((ListView) v).select(rows);
            return;
        }
        for (DynamicProperty p : ((DataModel) v.getModel()).getDataEntity().getDynamicObjectType().getProperties())
            if ("entry".equals(p.kind)) {
                ((EntryGrid) v.getControl(p.getName())).setSelectRows(rows);
                return;
            }
    }

    /** Selects list rows by primary key. */
    public static void selectPk(IFormView v, Object... pks) {
        ListView l = (ListView) v;
        List<Integer> idx = new ArrayList<>();
        for (Object pk : pks)
            for (int i = 0; i < l.rows.size(); i++)
                if (String.valueOf(ListView.pkOf(l.rows.get(i))).equals(String.valueOf(pk))) idx.add(i);
        l.select(idx.stream().mapToInt(Integer::intValue).toArray());
    }

    /** Adds a filter-panel condition to a list; a second one on the same field joins the first with AND; a null field clears them. */
    public static void filter(IFormView v, String field, String cp, Object value) {
        ListView l = (ListView) v;
        if (field == null) {
            l.filters.clear();
            l.refresh();
            return;
        }
        QFilter f = new QFilter(field, cp, value);
        QFilter same = l.filters.stream().filter(x -> x.getProperty().equalsIgnoreCase(field)).findFirst().orElse(null);
        if (same != null) same.and(f);
        else l.filters.add(f);
        l.refresh();
    }

    public static void link(IFormView v, int row, String field) { ((ListView) v).link(row, field); }

    public static OperationResult op(IFormView v, String key) { return v.invokeOperation(key); }

    public static void confirm(IFormView v, boolean yes) { ((FormView) v).answer(yes); }

    /** The user closes a view. A form without plugins hands its filled fields back; a picker list its selection. */
    public static void close(IFormView v) {
        FormView f = (FormView) v;
        if (f == root) return;
        if (f.getPlugins().isEmpty() && !(v instanceof ListView)) {
            JSONObject data = values(((DataModel) v.getModel()).getDataEntity(), f.getMeta().path("fields"));
            if (!data.isEmpty()) v.returnDataToParent(data);
        }
        String field = v.getFormShowParameter().getCustomParam("f7field");
        v.close();
        if (field != null && !((ListView) v).getSelectedRows().isEmpty()) {
            List<Object> pks = Arrays.asList(FormView.pks(((ListView) v).getSelectedRows()));
            boolean many = "mulref".equals(((DataModel) v.getParentView().getModel()).fieldType(field));
            v.getParentView().getModel().setValue(field, many ? pks : pks.get(0));
        }
    }

    /** The filled fields of a record, by the names the registry gives them. */
    private static JSONObject values(DynamicObject d, JsonNode fields) {
        JSONObject o = new JSONObject(true);
        fields.fieldNames().forEachRemaining(n -> {
            Object x = d.get(n);
            if (x instanceof DynamicObjectCollection) {
                List<JSONObject> rows = new ArrayList<>();
                for (DynamicObject r : (DynamicObjectCollection) x) rows.add(values(r, fields.path(n).path("fields")));
                x = rows.isEmpty() ? null : rows;
            } else if (x instanceof DynamicObject) x = ((DynamicObject) x).getPkValue();
            String t = x == null ? null : x.toString();
            if (t != null && !t.isEmpty()) o.put(n, x);
        });
        return o;
    }

    /** The user opens a field's picker: beforeF7Select, then the referenced entity's list as a picker. */
    public static IFormView f7(IFormView v, String field) {
        DynamicProperty p = ((DataModel) v.getModel()).property(field);
        ListShowParameter lp = new ListShowParameter();
        lp.setFormId("bos_listf7");
        lp.setBillFormId(p.refEntity);
        lp.getOpenStyle().setShowType(ShowType.Modal);
        lp.setCustomParam("f7field", field);
        BasedataEdit c = v.getControl(field);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(c, p, lp);
        for (BeforeF7SelectListener l : new ArrayList<>(c.getBeforeF7SelectListeners())) l.beforeF7Select(e);
        note((FormView) v, "f7", field + " filter " + lp.getListFilterParameter().getFilter() + " " + lp.getListFilterParameter().getQFilters()
                + (e.isCancel() ? " cancelled" : ""));
        return e.isCancel() ? null : showForm(lp, (FormView) v);
    }

    public static IFormView current() { return stack.isEmpty() ? root() : stack.get(stack.size() - 1); }

    /** Leaves the current view (it stays open) for the one below it. */
    public static IFormView back() {
        if (!stack.isEmpty()) stack.remove(stack.size() - 1);
        return current();
    }

    /** Makes an open view the current one, by page id or form id (the latest). */
    public static IFormView use(String id) {
        FormView v = views.get(id);
        for (FormView x : views.values()) if (x.getFormId().equals(id) || name(x).equals("list " + id)) v = x;
        if (v != null) activate(v);
        return v;
    }

    public static IFormView view(String pageId) { return views.get(pageId); }

    public static List<FormView> views() { return new ArrayList<>(views.values()); }

    // ---- called by the views ----

    public static FormView showForm(FormShowParameter p, FormView parent) {
        if (p.getOpenStyle().getShowType() == ShowType.InContainer)
            for (FormView old : views())
                if (old.getParentView() == parent && old.getFormShowParameter().getOpenStyle().getShowType() == ShowType.InContainer
                        && String.valueOf(p.getOpenStyle().getTargetKey()).equals(old.getFormShowParameter().getOpenStyle().getTargetKey())) closed(old, null);
        return FormView.open(p, parent);
    }

    public static void opened(FormView v) {
        views.put(v.getPageId(), v);
        if (v.getParentView() == null) return;
        FormShowParameter p = v.getFormShowParameter();
        boolean inside = p.getOpenStyle().getShowType() == ShowType.InContainer;
        if (!inside) stack.add(v);
        log.add("open " + name(v) + " \"" + p.getCaption() + "\" " + p.getOpenStyle().getShowType()
                + (inside ? " in " + p.getOpenStyle().getTargetKey() : "") + " from " + name((FormView) v.getParentView()) + " page " + v.getPageId());
    }

    /** A closed view leaves the host with the views shown in its containers. */
    public static void closed(FormView v, Object data) {
        views.remove(v.getPageId());
        stack.remove(v);
        for (FormView c : views())
            if (c.getParentView() == v && c.getFormShowParameter().getOpenStyle().getShowType() == ShowType.InContainer) closed(c, null);
        if (data != null) returned.add(data);
        log.add("close " + name(v) + (v.getMeta().path("kind").asText().equals("bill") && v.getModel().getDataChanged() ? " (unsaved changes)" : "") + (data != null ? " returned " + data : ""));
    }

    public static void activate(FormView v) {
        stack.remove(v);
        stack.add(v);
    }

    public static void note(FormView v, String kind, String text) {
        String s = "[" + name(v) + "] " + kind + ": " + text;
        log.add(s);
        v.notes.add(kind + ": " + text);
    }

    public static String name(FormView v) {
        return v instanceof ListView ? "list " + ((ListView) v).getBillFormId() : v.getFormId();
    }

    private static Object ref(Object x) { return x instanceof DynamicObject ? ((DynamicObject) x).getPkValue() + " " + ((DynamicObject) x).get("number") : x; }

    /** The filter container's scheme columns with their compare type ids, and which of them the fast and common bars keep. */
    private static String filterContainer(FilterContainerInitEvent e) {
        StringBuilder s = new StringBuilder("filter columns:");
        for (FilterColumn c : e.getSchemeFilterView().getFilterColumns())
            s.append(' ').append(c.getFieldName()).append(((SchemeFilterColumn) c).getCompareTypes().stream().map(CompareType::getId).toList());
        s.append("\nfast filter: ").append(e.getFastFilterColumns().stream().map(FilterColumn::getFieldName).toList());
        return s.append("\ncommon filter: ").append(e.getCommonFilterColumns().stream().map(FilterColumn::getId).toList()).append('\n').toString();
    }

    /** What a view shows: form, caption, values, entry rows or list rows, selection, visibility, enable, notifications. */
    public static String show(IFormView iv) {
        FormView v = (FormView) iv;
        StringBuilder s = new StringBuilder(name(v) + " \"" + v.getFormShowParameter().getCaption() + "\" page " + v.getPageId() + "\n");
        if (!v.getFormShowParameter().getCustomParams().isEmpty()) s.append("params: ").append(v.getFormShowParameter().getCustomParams()).append('\n');
        if (v instanceof ListView) {
            ListView l = (ListView) v;
            s.append("filters: ").append(l.presetFilters()).append(' ').append(l.filters).append("\nrows (").append(l.count).append("): ").append(l.columns).append('\n');
            for (int i = 0; l.rows != null && i < l.formatted.size(); i++) s.append("  ").append(i).append(": ").append(l.formatted.get(i).values().stream().map(x -> x instanceof java.math.BigDecimal ? ((java.math.BigDecimal) x).stripTrailingZeros().toPlainString() : x).toList()).append('\n');
            s.append("selected: ").append(l.getSelectedRows()).append('\n');
            if (l.filterContainer != null) s.append(filterContainer(l.filterContainer));
        } else {
            DynamicObject data = ((DataModel) v.getModel()).getDataEntity(), form = ((DataModel) v.getModel()).getFormData();
            for (DynamicObject d : form == null ? List.of(data) : List.of(data, form))
            for (DynamicProperty p : d.getDynamicObjectType().getProperties()) {
                if (d == form && p.getName().equals("id")) continue;
                Object x = ref(d.get(p.getName()));
                if (x instanceof DynamicObjectCollection) {
                    List<Object> rows = new ArrayList<>();
                    for (DynamicObject r : (DynamicObjectCollection) x) {
                        Map<String, Object> m = new LinkedHashMap<>();
                        for (DynamicProperty q : r.getDynamicObjectType().getProperties()) m.put(q.getName(), ref(r.get(q.getName())));
                        rows.add(m);
                    }
                    x = rows;
                }
                s.append("  ").append(p.getName()).append(" = ").append(x).append('\n');
                if ("combo".equals(p.kind) && !((ComboEdit) v.getControl(p.getName())).getComboItems().isEmpty())
                    s.append("    items: ").append(((ComboEdit) v.getControl(p.getName())).getComboItems().stream().map(i -> i.getValue() + " " + i.getCaption()).toList()).append('\n');
            }
            s.append("changed: ").append(v.getModel().getDataChanged()).append('\n');
        }
        s.append("visible: ").append(v.visible).append("\nenabled: ").append(v.enabled).append('\n');
        if (!v.metadata.isEmpty()) s.append("metadata: ").append(v.metadata).append('\n');
        if (!v.getPageCache().toString().equals("{}")) s.append("cache: ").append(v.getPageCache()).append('\n');
        if (v.loading) s.append("loading shown\n");
        if (v.confirm != null) s.append("waiting for confirm ").append(v.confirm.getCallBackId()).append('\n');
        for (String n : v.notes) s.append("  ").append(n).append('\n');
        return s.toString();
    }
}
