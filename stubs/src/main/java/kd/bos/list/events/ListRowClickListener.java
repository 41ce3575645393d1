// Stand-in for the platform, written from the project's calls.
package kd.bos.list.events;

public interface ListRowClickListener {
    default void listRowClick(ListRowClickEvent evt) { }
}
