// Stand-in for the platform, written from the project's calls.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** The rows of a filter grid, each a field, a compare type id and a value. */
public class FilterCondition {
    private final List<SimpleFilterRow> filterRow = new ArrayList<>();
    public List<SimpleFilterRow> getFilterRow() { return filterRow; }
}
