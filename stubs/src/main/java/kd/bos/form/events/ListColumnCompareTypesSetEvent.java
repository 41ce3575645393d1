// Stand-in for the platform, written from the project's calls.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.list.ListColumnCompareType;

public class ListColumnCompareTypesSetEvent extends EventObject {
    private final String listFieldKey;
    private final List<ListColumnCompareType> listColumnCompareTypes;
    /** listColumnCompareTypes: the column's own mutable list; plugins remove from it. */
    public ListColumnCompareTypesSetEvent(Object source, String listFieldKey, List<ListColumnCompareType> types) {
        super(source); this.listFieldKey = listFieldKey; this.listColumnCompareTypes = types;
    }
    public String getListFieldKey() { return listFieldKey; }
    public List<ListColumnCompareType> getListColumnCompareTypes() { return listColumnCompareTypes; }
}
