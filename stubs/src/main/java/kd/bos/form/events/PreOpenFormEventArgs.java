// Stand-in for the platform, written from the project's calls.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

/** source: the FormShowParameter of the form being opened. */
public class PreOpenFormEventArgs extends EventObject {
    private boolean cancel;
    public PreOpenFormEventArgs(FormShowParameter source) { super(source); }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
