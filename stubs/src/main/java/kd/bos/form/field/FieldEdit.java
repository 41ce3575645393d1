// Stand-in for the platform, written from the project's calls.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private Boolean mustInput = Boolean.FALSE;
    public Boolean getMustInput() { return mustInput; }
    public void setMustInput(Boolean mustInput) { this.mustInput = mustInput; }
}
