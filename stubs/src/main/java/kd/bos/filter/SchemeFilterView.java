// Stand-in for the platform, written from the project's calls.
package kd.bos.filter;

import java.util.List;

public class SchemeFilterView {
    private final List<FilterColumn> filterColumns;
    public SchemeFilterView(List<FilterColumn> filterColumns) { this.filterColumns = filterColumns; }
    public List<FilterColumn> getFilterColumns() { return filterColumns; }
}
