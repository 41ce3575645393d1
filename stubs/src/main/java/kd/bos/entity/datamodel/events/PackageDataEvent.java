// Stand-in for the platform, written from the project's calls.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

/** One cell: the runtime shows getFormatValue() (it starts as the row's own value of colKey). */
public class PackageDataEvent extends EventObject {
    private final DynamicObject rowData;
    private final String colKey;
    private Object formatValue;
    public PackageDataEvent(Object source, DynamicObject rowData, String colKey, Object formatValue) {
        super(source); this.rowData = rowData; this.colKey = colKey; this.formatValue = formatValue;
    }
    public String getColKey() { return colKey; }
    public DynamicObject getRowData() { return rowData; }
    public Object getFormatValue() { return formatValue; }
    public void setFormatValue(Object formatValue) { this.formatValue = formatValue; }
}
