// Stand-in for the platform, written from the project's calls.
package kd.bos.mvc.list;

public class ListDataProvider {
}
