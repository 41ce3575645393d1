// Stand-in for the platform, written from the project's calls.
package kd.bos.form.control.events;

import java.util.EventObject;

public class ItemClickEvent extends EventObject {
    private final String itemKey, operationKey;
    public ItemClickEvent(Object source, String itemKey, String operationKey) { super(source); this.itemKey = itemKey; this.operationKey = operationKey; }
    public String getItemKey() { return itemKey; }
    public String getOperationKey() { return operationKey; }
}
