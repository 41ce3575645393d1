// Stand-in for the platform, written from the project's calls.
package kd.bos.filter;

/** A column of the filter container; its id is its field key. */
public class FilterColumn {
    private final String fieldName;
    public FilterColumn(String fieldName) { this.fieldName = fieldName; }
    public String getFieldName() { return fieldName; }
    public String getId() { return fieldName; }
}
