// Stand-in for the platform, written from the project's calls.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.control.events.FilterContainerInitEvent;

public class FilterContainerInitArgs extends EventObject {
    private final FilterContainerInitEvent filterContainerInitEvent;
    public FilterContainerInitArgs(Object source, FilterContainerInitEvent e) { super(source); this.filterContainerInitEvent = e; }
    public FilterContainerInitEvent getFilterContainerInitEvent() { return filterContainerInitEvent; }
}
