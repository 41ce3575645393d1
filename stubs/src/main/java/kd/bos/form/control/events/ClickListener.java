// Stand-in for the platform, written from the project's calls.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    /** evt.getSource(): the clicked Control. */
    default void click(EventObject evt) { }
}
