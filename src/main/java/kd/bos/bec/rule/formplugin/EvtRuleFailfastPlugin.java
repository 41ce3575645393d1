package kd.bos.bec.rule.formplugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class EvtRuleFailfastPlugin extends AbstractFormPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        Object source = afterDoOperationEventArgs.getSource();
        // After a successful save, the tip is shown on the parent view because this view closes
        // immediately. It reuses the EvtRegulationPlugin_13 text.
        if (source instanceof Save && afterDoOperationEventArgs.getOperationResult().isSuccess()){
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。", "EvtRegulationPlugin_13", "bos-bec-formplugin", new Object[0]));
            this.getView().close();
        }
    }

}
