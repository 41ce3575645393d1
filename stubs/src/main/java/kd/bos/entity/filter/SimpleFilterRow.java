// Stand-in for the platform, written from the project's calls.
package kd.bos.entity.filter;

public class SimpleFilterRow {
    private String fieldName, compareType, value;
    public SimpleFilterRow() { }
    public SimpleFilterRow(String fieldName, String compareType, String value) { this.fieldName = fieldName; this.compareType = compareType; this.value = value; }
    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    public String getCompareType() { return compareType; }
    public void setCompareType(String compareType) { this.compareType = compareType; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
