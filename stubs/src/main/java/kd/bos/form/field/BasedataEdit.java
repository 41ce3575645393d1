// Stand-in for the platform, written from the project's calls.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
    public void addBeforeF7SelectListener(BeforeF7SelectListener l) { if (!f7Listeners.contains(l)) f7Listeners.add(l); }
    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() { return f7Listeners; }
}
