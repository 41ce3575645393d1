/*
 * Extends the regulation list so that the ruleenable and ruledisable operations write status "1"
 * or "0" straight into t_evt_regulation for every selected row. After the update the plugin
 * refreshes the list and shows a success tip. statusConvert returns true only when rows were
 * actually updated, which is what triggers the tip. beforeShowBill sends one preset record to a
 * separate form.
 */
package kd.bos.bec.rule.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.workflow.engine.WfDBUtils;

public class EvtRegulationListPlugin extends AbstractListPlugin {
    private static final String OPERATE_RULEENABLE = "ruleenable";
    private static final String OPERATE_RULEDISABLE = "ruledisable";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String key = evt.getOperateKey();
        // The && short-circuits, so statusConvert runs only for the matching operation key.
        if (OPERATE_RULEENABLE.equals(key) && statusConvert("1")){
            this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "EvtRegulationListPlugin_1", "bos-bec-formplugin", new Object[0]));
        }
        if (OPERATE_RULEDISABLE.equals(key) && statusConvert("0")){
            this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "EvtRegulationListPlugin_3", "bos-bec-formplugin", new Object[0]));
        }

    }

    private boolean statusConvert(String businessStatus){
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        // A null selection returns false silently, while an empty one shows a tip before returning
        // false.
        if (rows != null){
            if (!rows.isEmpty()){
                List<Object[]> ids = new ArrayList<>(rows.size());
                for (ListSelectedRow row : rows) {
                    // Each row contributes one single-element parameter array, bound to the fid
                    // placeholder, so the batch holds one update per selected record.
                    ids.add(new Object[]{
                            row.getPrimaryKeyValue()
                    });
                }
                String sql = "update t_evt_regulation set fstatus='"+businessStatus+"' where fid= ? ;";
                WfDBUtils.executeBatch(sql, ids, 100);
                refresh();
                return true;
            }else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "EvtRegulationListPlugin_2", "bos-bec-formplugin", new Object[0]));
            }
        }
        return false;
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter parameter = e.getParameter();
        // 系统预置异常处理规则快速失败采用新UI界面
        if (null != parameter.getPkId() && parameter.getPkId().equals(2295845716523746304L)) {
            parameter.setFormId("evt_rule_failfast");
        }
    }

    private void refresh() {
        IListView view = ((IListView) this.getView());
        // Selection is cleared before reloading, so the rows just updated are no longer selected
        // afterwards.
        view.clearSelection();
        view.refresh();
    }

}
