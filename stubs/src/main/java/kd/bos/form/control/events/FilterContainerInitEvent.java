// Stand-in for the platform, written from the project's calls.
package kd.bos.form.control.events;

public class FilterContainerInitEvent {
}
