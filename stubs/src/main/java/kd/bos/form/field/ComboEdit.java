// Stand-in for the platform, written from the project's calls.
package kd.bos.form.field;

public class ComboEdit {
}
