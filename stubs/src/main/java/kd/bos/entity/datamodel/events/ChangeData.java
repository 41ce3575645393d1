// Stand-in for the platform, written from the project's calls.
package kd.bos.entity.datamodel.events;

public class ChangeData {
    private final Object newValue;
    public ChangeData(Object newValue) { this.newValue = newValue; }
    public Object getNewValue() { return newValue; }
}
