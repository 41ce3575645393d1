/*
 * Wraps one form view and shows the event centre's fixed localized messages on it. Callers get an
 * instance through view(...) and call one method per check they make.
 */
package kd.bos.bec.engine.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;

/** The standard tips the event centre's plugins show on a view. */
public class StandardTips {
    private static final String PROJECT = "bos-bec-formplugin";
    private final IFormView view;

    private StandardTips(IFormView view) {
        this.view = view;
    }

    public static StandardTips view(IFormView view) {
        return new StandardTips(view);
    }

    public void notSelectRow() {
        // Both row tips pass the same 2000 duration to showTipNotification.
        view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "StandardTips_1", PROJECT, new Object[0]), 2000);
    }

    /**
     * count fills the %s, so a count of 2 yields the wording for two selected rows.
     */
    public void selectMultiRow(int count) {
        view.showTipNotification(String.format(ResManager.loadKDString("请选择一行数据，您当前选择了%s行。", "StandardTips_2", PROJECT, new Object[0]), count), 2000);
    }

    public void batchOptionMsg(String title, String detail) {
        view.showMessage(title, detail);
    }
}
