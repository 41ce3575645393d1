// Stand-in for the platform, written from the project's calls.
package kd.bos.form.control;

import kd.bos.entity.filter.FilterCondition;

public class FilterGridState {
    private FilterCondition filterCondition = new FilterCondition();
    public FilterCondition getFilterCondition() { return filterCondition; }
    public void setFilterCondition(FilterCondition c) { filterCondition = c == null ? new FilterCondition() : c; }
}
