// Stand-in for the platform, written from the project's calls.
package kd.bos.algo;

public interface Row {
    Object get(String name);

    Object get(int index);

    String getString(String name);

    Long getLong(String name);

    Integer getInteger(String name);
}
