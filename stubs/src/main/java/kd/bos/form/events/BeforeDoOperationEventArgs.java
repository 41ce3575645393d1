// Stand-in for the platform, written from the project's calls.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class BeforeDoOperationEventArgs extends EventObject {
    private final ListSelectedRowCollection listSelectedData;
    private boolean cancel;
    /** source: the FormOperate about to run; listSelectedData: the list rows it runs on (empty on a form). */
    public BeforeDoOperationEventArgs(Object source, ListSelectedRowCollection listSelectedData) {
        super(source); this.listSelectedData = listSelectedData;
    }
    public ListSelectedRowCollection getListSelectedData() { return listSelectedData; }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
