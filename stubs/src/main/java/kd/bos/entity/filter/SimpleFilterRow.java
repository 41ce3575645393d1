// Stand-in for the platform, written from the project's calls.
package kd.bos.entity.filter;

public class SimpleFilterRow {
    private String fieldName, compareType, value;
    public String getFieldName() { return fieldName; }
    public String getCompareType() { return compareType; }
    public String getValue() { return value; }
}
