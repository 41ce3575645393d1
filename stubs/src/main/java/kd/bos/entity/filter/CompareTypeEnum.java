// Stand-in for the platform, written from the project's calls.
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    EQUAL("equal", "等于"), CHECKBOXEQUAL("checkboxequal", "等于");
    private final String id, name;
    CompareTypeEnum(String id, String name) { this.id = id; this.name = name; }
    public String getId() { return id; }
    public String getName() { return name; }
}
