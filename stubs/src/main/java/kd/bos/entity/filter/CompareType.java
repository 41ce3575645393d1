// Stand-in for the platform, written from the project's calls.
package kd.bos.entity.filter;

public class CompareType {
    private final String id, name;
    public CompareType(String id, String name) { this.id = id; this.name = name; }
    public String getId() { return id; }
    public String getName() { return name; }
    public String toString() { return id + ":" + name; }
}
