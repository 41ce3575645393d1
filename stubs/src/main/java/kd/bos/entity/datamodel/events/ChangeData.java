// Stand-in for the platform, written from the project's calls.
package kd.bos.entity.datamodel.events;

public class ChangeData {
    private final int rowIndex;
    private final Object oldValue, newValue;
    public ChangeData(int rowIndex, Object oldValue, Object newValue) { this.rowIndex = rowIndex; this.oldValue = oldValue; this.newValue = newValue; }
    public int getRowIndex() { return rowIndex; }
    public Object getOldValue() { return oldValue; }
    public Object getNewValue() { return newValue; }
}
