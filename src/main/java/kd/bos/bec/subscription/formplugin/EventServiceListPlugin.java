/*
 * Backs the service-directory list (evt_service) and sets its caption. When rows are selected, it
 * enables or disables the delete button from each row's innerservice flag. Refresh re-enables the
 * button. After enable, disable or delete, it passes the ids that succeeded to
 * PluginUtil.deleteCache and shows an error notification when that call returns false.
 */
package kd.bos.bec.subscription.formplugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.bec.util.PluginUtil;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class EventServiceListPlugin extends AbstractListPlugin implements ListRowClickListener {

    public static final String BARDELETE = "bardelete";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        FormShowParameter showParameter = (FormShowParameter) e.getSource();
        showParameter.setCaption(ResManager.loadKDString("服务目录", "EventServiceListPlugin_0", "bos-bec-formplugin", new Object[0]));

    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        List<Object> list = new ArrayList<>();
        ListSelectedRowCollection selectedRows = evt.getListSelectedRowCollection();
        Iterator<ListSelectedRow> iterator = selectedRows.iterator();
        while (iterator.hasNext()) {
            ListSelectedRow next = iterator.next();
            // The primary key is cast to Long, so a key of any other type throws a
            // ClassCastException here.
            Long id = (Long) next.getPrimaryKeyValue();
            list.add(id);
        }
        // With nothing selected there is no row to check, so delete is simply enabled.
        if (list.size() == 0) {
            getView().setEnable(Boolean.TRUE, new String[]{BARDELETE});
        } else {
            canDelete(list);
        }

    }

    private void canDelete(List<Object> list) {
        final DynamicObjectCollection dyns = QueryServiceHelper.query("evt_service", "id,innerservice", new QFilter[]{new QFilter("id", "in", list)});
        // Rows before an inner service enable the button, and the first inner service disables it
        // and stops the loop. The final state is disabled if any selected row is inner and enabled
        // otherwise: flags [false, true] give enabled and then disabled. An empty query result
        // leaves the button as it was.
        for (int i = 0; i < dyns.size(); i++) {
            if ((Boolean) dyns.get(i).get("innerservice")) {
                getView().setEnable(Boolean.FALSE, new String[]{BARDELETE});
                return;
            } else {
                getView().setEnable(Boolean.TRUE, new String[]{BARDELETE});
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        if ("refresh".equals(key)) {
            getView().setEnable(Boolean.TRUE, new String[]{BARDELETE});
        }
        if ("disable".equals(key) || "enable".equals(key) || "delete".equals(key)) {
            List<Object> savedPks = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds();
            if (savedPks == null || savedPks.size() < 1) {
                return;
            }
            // Runs only when at least one key succeeded. A false return from the cache cleanup is
            // reported to the user as an error but does not undo the operation.
            if (!PluginUtil.deleteCache(savedPks)) {
                getView().showErrorNotification(
                        ResManager.loadKDString("返回数据失败，请联系管理员。", "ExecuteBizOperationPlugin_0", "bos-bec-formplugin", new Object[0]));
            }

        }
    }
}
