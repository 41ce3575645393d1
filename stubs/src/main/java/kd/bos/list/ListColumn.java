// Stand-in for the platform, written from the project's calls.
package kd.bos.list;

public class ListColumn {
    private final String listFieldKey;
    private boolean blankFieldCanOrderAndFilter, columnFilter;
    public ListColumn(String listFieldKey) { this.listFieldKey = listFieldKey; }
    public String getListFieldKey() { return listFieldKey; }
    public void setBlankFieldCanOrderAndFilter(boolean b) { blankFieldCanOrderAndFilter = b; }
    public void setColumnFilter(boolean columnFilter) { this.columnFilter = columnFilter; }
}
