// Stand-in for the platform, written from the project's calls.
package kd.bos.form.control.events;

import java.util.EventObject;

public class BeforeItemClickEvent extends EventObject {
    private final String itemKey, operationKey;
    private boolean cancel;
    /** source: the toolbar control. */
    public BeforeItemClickEvent(Object source, String itemKey, String operationKey) { super(source); this.itemKey = itemKey; this.operationKey = operationKey; }
    public String getItemKey() { return itemKey; }
    public String getOperationKey() { return operationKey; }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
