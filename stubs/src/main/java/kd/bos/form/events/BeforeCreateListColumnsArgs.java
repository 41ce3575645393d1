// Stand-in for the platform, written from the project's calls.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.list.ListColumn;

public class BeforeCreateListColumnsArgs extends EventObject {
    private final List<ListColumn> listColumns = new ArrayList<>();
    /** columnKeys: the list's column field keys, in order. */
    public BeforeCreateListColumnsArgs(Object source, List<String> columnKeys) {
        super(source);
        for (String k : columnKeys) listColumns.add(new ListColumn(k));
    }
    public ListColumn getListColumn(String key) {
        for (ListColumn c : listColumns) if (c.getListFieldKey().equalsIgnoreCase(key)) return c;
        return null;
    }
}
