// Stand-in for the platform, written from the project's calls.
package kd.bos.form;

public interface IPageCache {
    String get(String key);
    void put(String key, String value);
    void remove(String key);
}
