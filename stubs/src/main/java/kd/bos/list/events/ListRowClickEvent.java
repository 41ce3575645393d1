// Stand-in for the platform, written from the project's calls.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class ListRowClickEvent extends EventObject {
    private final ListSelectedRowCollection rows;
    /** rows: the selection after the click. */
    public ListRowClickEvent(Object source, ListSelectedRowCollection rows) { super(source); this.rows = rows; }
    public ListSelectedRowCollection getListSelectedRowCollection() { return rows; }
}
