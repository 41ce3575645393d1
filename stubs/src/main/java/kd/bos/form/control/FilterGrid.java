// Stand-in for the platform, written from the project's calls.
package kd.bos.form.control;

public class FilterGrid extends Control {
    private final FilterGridState filterGridState = new FilterGridState();
    public FilterGridState getFilterGridState() { return filterGridState; }
}
