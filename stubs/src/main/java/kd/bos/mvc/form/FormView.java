// Stand-in for the platform, written from the project's calls.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** A form view: plugins, model, page cache, controls and what the view showed. */
public class FormView implements IFormView {
    protected final FormShowParameter sp;
    protected final JsonNode meta;
    protected DataModel model;
    protected FormView parent;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final FormViewPluginProxy proxy = new FormViewPluginProxy();
    private final PageCache cache = new PageCache();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    public final Map<String, Boolean> visible = new LinkedHashMap<>(), enabled = new LinkedHashMap<>();
    public final Map<String, Map<String, Object>> metadata = new LinkedHashMap<>();
    public final List<String> notes = new ArrayList<>();
    public ConfirmCallBackListener confirm;
    /** Whether the loading mask is shown. */
    public boolean loading;
    private Object returnData;
    private boolean returned, closed;

    protected FormView(FormShowParameter sp, JsonNode meta) {
        this.sp = sp;
        this.meta = meta;
    }

    /** Opens a form the way the platform does and fires the opening events. Null when a plugin cancels. */
    public static FormView open(FormShowParameter p, FormView parent) {
        boolean list = p instanceof ListShowParameter;
        String id = list ? ((ListShowParameter) p).getBillFormId() : p.getFormId();
        JsonNode meta = Host.form(id);
        list |= "list".equals(meta.path("kind").asText());
        if (p.getFormId() == null) p.setFormId(list ? "bos_list" : id);
        FormView v = list ? new ListView(p, meta) : new FormView(p, meta);
        v.parent = parent;
        if (parent != null) p.setParentFormId(parent.getFormShowParameter().getFormId());
        if (p.getCaption() == null) p.setCaption(meta.path("caption").asText(null));
        for (JsonNode name : meta.path(list ? "listplugins" : "plugins")) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name.asText()).getDeclaredConstructor().newInstance();
                plugin.setView(v);
                v.plugins.add(plugin);
                v.proxy.getPlugIns().add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(p);
        v.fire(x -> x.preOpenForm(pre));
        if (pre.isCancel()) return null;
        Host.opened(v);
        if (meta.has("subpage")) v.cache.put(meta.path("subpage").asText(), v.getPageId());
        try {
            v.model = v.createModel();
            v.fire(AbstractFormPlugin::initialize);
            v.fire(x -> x.registerListener(new EventObject(v)));
            v.load();
        } catch (RuntimeException e) {
            Host.closed(v, null);
            throw e;
        }
        return v;
    }

    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) event.accept(p);
    }

    protected DataModel createModel() {
        DynamicObjectType form = DataModel.formType(getFormId(), meta.get("fields"));
        return "bill".equals(meta.path("kind").asText()) ? new DataModel(this, EntityMetadataCache.getDataEntityType(getEntityId()), form) : new DataModel(this, form, null);
    }

    protected void load() {
        String entity = getEntityId();
        boolean bill = "bill".equals(meta.path("kind").asText());
        Object pk = sp instanceof BaseShowParameter ? ((BaseShowParameter) sp).getPkId() : null;
        DynamicObject data = bill && pk != null ? BusinessDataServiceHelper.loadSingle(pk, entity) : null;
        if (data != null) {
            model.setData(data);
            fire(x -> x.afterLoadData(new EventObject(this)));
        } else {
            model.createNewData();
            fire(x -> x.afterCreateNewData(new EventObject(this)));
        }
        fire(x -> x.beforeBindData(new EventObject(this)));
        fire(x -> x.afterBindData(new EventObject(this)));
    }

    public String getFormId() { return sp.getFormId(); }
    public String getEntityId() { return meta.path("entity").asText(null); }
    public JsonNode getMeta() { return meta; }
    public List<AbstractFormPlugin> getPlugins() { return plugins; }
    public boolean isClosed() { return closed; }
    public String getPageId() { return sp.getPageId(); }
    public FormShowParameter getFormShowParameter() { return sp; }
    public IDataModel getModel() { return model; }
    public IPageCache getPageCache() { return cache; }
    public IFormView getParentView() { return parent; }
    public IFormView getView(String pageId) { return Host.view(pageId); }
    public IFormView getViewNoPlugin(String pageId) { return Host.view(pageId); }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        return type == IPageCache.class ? (T) cache : type == FormViewPluginProxy.class ? (T) proxy : null;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            String t = controlType(key);
            if (t == null) return null;
            c = t.equals("entry") ? new EntryGrid() : t.equals("filtergrid") ? new FilterGrid() : t.equals("ref") || t.equals("mulref") ? new BasedataEdit()
                    : t.equals("combo") ? new ComboEdit() : t.equals("text") || t.equals("localetext") ? new TextEdit() : t.equals("control") ? new Control() : new FieldEdit();
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return (T) c;
    }

    /** The kind of control a key names: a field's type, "entry", or "control" for buttons and toolbar items. */
    protected String controlType(String key) {
        String t = model == null ? null : model.fieldType(key);
        if (t != null) return t;
        if (meta.path("controls").has(key)) return meta.path("controls").path(key).asText();
        for (String m : new String[] {"buttons", "items", "listitems"})
            if (meta.path(m).has(key)) return "control";
        return null;
    }

    public void addClickListener(String key, ClickListener l) {
        Control c = getControl(key);
        if (c != null) c.addClickListener(l);
    }

    /** False (with a note) for a control the view has hidden or disabled: the user cannot click it. */
    private boolean usable(String key) {
        if (!Boolean.FALSE.equals(enabled.get(key)) && !Boolean.FALSE.equals(visible.get(key))) return true;
        Host.note(this, "refused", key + " is " + (Boolean.FALSE.equals(enabled.get(key)) ? "disabled" : "hidden"));
        return false;
    }

    /** A user click on a control: click listeners, then the operation the button is bound to. */
    public void click(String key) {
        if (!usable(key)) return;
        Control c = getControl(key);
        EventObject e = new EventObject(c == null ? key : c);
        if (c != null) for (ClickListener l : new ArrayList<>(c.getClickListeners())) l.click(e);
        String op = this instanceof ListView ? null : bound("buttons", key);
        if (op != null && !closed) invokeOperation(op);
    }

    protected String bound(String kind, String key) {
        String op = meta.path(kind).path(key).asText("");
        return op.isEmpty() ? null : op;
    }

    /** A user click on a toolbar item: beforeItemClick, itemClick, then the bound operation. */
    public void itemClick(String key) {
        if (!usable(key)) return;
        String op = bound(this instanceof ListView ? "listitems" : "items", key);
        Control c = getControl(key);
        BeforeItemClickEvent b = new BeforeItemClickEvent(c == null ? this : c, key, op);
        fire(x -> x.beforeItemClick(b));
        if (b.isCancel()) return;
        ItemClickEvent e = new ItemClickEvent(c == null ? this : c, key, op);
        fire(x -> x.itemClick(e));
        if (op != null && !closed) invokeOperation(op);
    }

    public void showForm(FormShowParameter parameter) { Host.showForm(parameter, this); }

    public void close() {
        if (closed) return;
        BeforeClosedEvent b = new BeforeClosedEvent(this);
        fire(x -> x.beforeClosed(b));
        if (b.isCancel()) return;
        closed = true;
        Host.closed(this, returned ? returnData : null);
        CloseCallBack cb = sp.getCloseCallBack();
        if (parent == null || cb == null) return;
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, cb.getActionId(), returnData);
        Object target = cb.getPlugin();
        for (AbstractFormPlugin p : new ArrayList<>(parent.plugins))
            if (p == target || target == null && p.getClass().getName().equals(cb.getClassName())) p.closedCallBack(e);
        if (target instanceof AbstractFormPlugin && !parent.plugins.contains(target)) ((AbstractFormPlugin) target).closedCallBack(e);
    }

    public void activate() { Host.activate(this); Host.log.add("activate " + Host.name(this) + " page " + getPageId()); }
    /**
     * This body is empty, so calling it sends nothing for the given view, unlike the platform,
     * where the call pushes that view's pending changes to the client.
     */
    public void sendFormAction(IFormView view) { }
    public void returnDataToParent(Object data) {
        returnData = data;
        returned = true;
    }
    public void setVisible(Boolean v, String... keys) { for (String k : keys) visible.put(k, v); }
    public void setEnable(Boolean v, String... keys) { for (String k : keys) enabled.put(k, v); }
    /** Records the pushed metadata, with the tips a text control holds. */
    public void updateControlMetadata(String key, Map<String, Object> m) {
        Map<String, Object> all = new LinkedHashMap<>(m);
        if (controls.get(key) instanceof TextEdit && !((TextEdit) controls.get(key)).getTips().isEmpty()) all.putIfAbsent("tips", ((TextEdit) controls.get(key)).getTips());
        metadata.put(key, all);
    }
    public void showTipNotification(String msg) { Host.note(this, "tip", msg); }
    /**
     * The duration in milliseconds is ignored here and the tip is only recorded as a note, whereas
     * the platform uses it for how long the tip stays on screen.
     */
    public void showTipNotification(String msg, Integer ms) { Host.note(this, "tip", msg); }
    public void showErrorNotification(String msg) { Host.note(this, "error", msg); }
    public void showSuccessNotification(String msg) { Host.note(this, "success", msg); }
    /**
     * The duration is ignored here as well, while the platform uses it to time how long the
     * success message is shown.
     */
    public void showSuccessNotification(String msg, Integer ms) { Host.note(this, "success", msg); }
    public void showMessage(String msg) { Host.note(this, "message", msg); }
    public void showMessage(String msg, String detail) { Host.note(this, "message", msg + " | " + detail); }
    /**
     * The options argument is ignored in this stub, so the buttons and captions it would set on
     * the platform's confirm box have no effect here.
     */
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirm = listener;
        Host.note(this, "confirm", msg);
    }
    /**
     * The text is ignored and only a flag is set, whereas the platform shows a loading mask
     * carrying that text.
     */
    public void showLoading(String text) { loading = true; }
    public void hideLoading() { loading = false; }

    /** The user's answer to the confirm shown last. */
    public void answer(boolean yes) {
        ConfirmCallBackListener l = confirm;
        confirm = null;
        if (l == null) return;
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, l.getCallBackId(), yes ? MessageBoxResult.Yes : MessageBoxResult.No);
        fire(x -> x.confirmCallBack(e));
    }

    /** The rows an operation works on: the list's selection, or the bill's own record. */
    protected ListSelectedRowCollection operationRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        Object pk = model == null || model.getDataEntity() == null ? null : model.getDataEntity().getPkValue();
        if (pk instanceof Number && ((Number) pk).longValue() != 0) rows.add(new ListSelectedRow(pk));
        return rows;
    }

    protected String operationSpec(String key) {
        String spec = meta.path("operations").path(key).asText(null);
        return spec != null ? spec : key.equals("save") || key.equals("delete") || key.equals("refresh") ? key : "donothing";
    }

    public OperationResult invokeOperation(String key) {
        String spec = operationSpec(key), type = spec.split(":")[0];
        FormOperate op = type.equals("save") ? new Save() : type.equals("delete") ? new Delete() : type.equals("donothing") ? new Donothing() : new FormOperate();
        op.setOperateKey(key);
        op.setView(this);
        ListSelectedRowCollection rows = operationRows();
        BeforeDoOperationEventArgs b = new BeforeDoOperationEventArgs(op, rows);
        fire(x -> x.beforeDoOperation(b));
        if (b.isCancel()) return null;
        OperationResult r = execute(key, type, rows, op);
        if (!r.isSuccess() && r.getSuccessPkIds().isEmpty() && r.getMessage() != null) {
            showTipNotification(r.getMessage());
            return r;
        }
        AfterDoOperationEventArgs a = new AfterDoOperationEventArgs(op, key, r);
        fire(x -> x.afterDoOperation(a));
        if (r.isSuccess() && !closed && "save delete enable disable".contains(type) && !"false".equals(op.getOption().getVariableValue("isshowmessage", "true")))
            showSuccessNotification(key + " succeeded: " + r.getSuccessPkIds());
        return r;
    }

    /** The primary keys of selected rows. */
    public static Object[] pks(ListSelectedRowCollection rows) {
        Object[] pks = new Object[rows.size()];
        for (int i = 0; i < pks.length; i++) pks[i] = rows.get(i).getPrimaryKeyValue();
        return pks;
    }

    /** The operation's real effect on the bill's record; type is the operation spec's word before any colon. */
    protected OperationResult execute(String key, String type, ListSelectedRowCollection rows, FormOperate op) {
        OperationResult r;
        if (type.equals("save")) {
            for (Control c : controls.values()) {
                if (!(c instanceof FieldEdit) || !((FieldEdit) c).getMustInput()) continue;
                Object v = model.getValue(c.getKey());
                if (v == null || v.toString().trim().isEmpty()) {
                    r = new OperationResult();
                    r.setSuccess(false);
                    r.setMessage(String.format(ResManager.loadKDString("请填写“%s”。", "FormView_0", "bos-form-mvc"), c.getKey()));
                    return r;
                }
            }
            DynamicObject d = model.getDataEntity();
            r = OperationServiceHelper.executeOperate(key, getEntityId(), new DynamicObject[] {d}, op.getOption());
            if (r.isSuccess()) {
                model.setDataChanged(false);
                if (sp instanceof BaseShowParameter) ((BaseShowParameter) sp).setPkId(d.getPkValue());
            }
        } else if (type.equals("refresh")) {
            load();
            r = new OperationResult();
        } else if (type.equals("new") || type.equals("donothing")) {
            r = new OperationResult();
            for (ListSelectedRow row : rows) r.getSuccessPkIds().add(row.getPrimaryKeyValue());
        } else {
            Object[] pks = pks(rows);
            r = OperationServiceHelper.executeOperate(key, getEntityId(), pks, op.getOption());
            if (type.equals("delete")) model.createNewData();
            else if (!rows.isEmpty()) model.setData(BusinessDataServiceHelper.loadSingle(pks[0], getEntityId()));
        }
        return r;
    }

    public String toString() { return getFormId() + "(" + getPageId() + ")"; }
}
