// Stand-in for the platform, written from the project's calls.
package kd.bos.form.control;

import kd.bos.entity.filter.FilterCondition;

public class FilterGridState {
    private final FilterCondition filterCondition = new FilterCondition();
    public FilterCondition getFilterCondition() { return filterCondition; }
}
