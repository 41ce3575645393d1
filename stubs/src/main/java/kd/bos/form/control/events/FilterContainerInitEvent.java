// Stand-in for the platform, written from the project's calls.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterView;

/**
 * The filter container of a list: the scheme view, the fast filter bar and the common filter bar each hold
 * their own list of the given columns (SchemeFilterColumns carrying their compare types).
 * schemeFilterView is read by reflection (PluginUtil), so it must stay a field declared on this very class.
 */
public class FilterContainerInitEvent extends EventObject {
    private final SchemeFilterView schemeFilterView;
    private final List<FilterColumn> fastFilterColumns, commonFilterColumns;
    public FilterContainerInitEvent(Object source, List<FilterColumn> columns) {
        super(source);
        schemeFilterView = new SchemeFilterView(new ArrayList<>(columns));
        fastFilterColumns = new ArrayList<>(columns);
        commonFilterColumns = new ArrayList<>(columns);
    }
    public SchemeFilterView getSchemeFilterView() { return schemeFilterView; }
    public List<FilterColumn> getFastFilterColumns() { return fastFilterColumns; }
    public List<FilterColumn> getCommonFilterColumns() { return commonFilterColumns; }
}
