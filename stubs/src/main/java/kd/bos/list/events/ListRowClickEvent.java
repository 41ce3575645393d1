// Stand-in for the platform, written from the project's calls.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class ListRowClickEvent extends EventObject {
    private final int row;
    private final ListSelectedRowCollection rows;
    /** row: index of the clicked row (-1 for none); rows: the selection after the click. */
    public ListRowClickEvent(Object source, int row, ListSelectedRowCollection rows) { super(source); this.row = row; this.rows = rows; }
    public int getRow() { return row; }
    public ListSelectedRowCollection getListSelectedRowCollection() { return rows; }
}
