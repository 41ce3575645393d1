// Stand-in for the platform, written from the project's calls.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

/** An operation of a view; the runtime makes Save/Delete/Donothing or this class for other types. */
public class FormOperate {
    private String operateKey;
    private IFormView view;
    private final OperateOption option = OperateOption.create();
    public String getOperateKey() { return operateKey; }
    public void setOperateKey(String operateKey) { this.operateKey = operateKey; }
    public IFormView getView() { return view; }
    public void setView(IFormView view) { this.view = view; }
    public OperateOption getOption() { return option; }
}
