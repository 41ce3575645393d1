// Stand-in for the platform, written from the project's calls.
package kd.bos.form.events;

public class MessageBoxClosedEvent {
}
