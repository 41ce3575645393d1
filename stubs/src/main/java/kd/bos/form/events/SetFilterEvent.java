// Stand-in for the platform, written from the project's calls.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** qFilters: the list's filters, a mutable list the plugins edit in place; the runtime queries with it afterwards. */
public class SetFilterEvent extends EventObject {
    private final List<QFilter> qFilters;
    public SetFilterEvent(Object source, List<QFilter> qFilters) { super(source); this.qFilters = qFilters; }
    public List<QFilter> getQFilters() { return qFilters; }
}
