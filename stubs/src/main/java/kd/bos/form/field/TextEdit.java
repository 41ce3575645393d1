// Stand-in for the platform, written from the project's calls.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.Tips;

public class TextEdit extends FieldEdit {
    private final List<Tips> tips = new ArrayList<>();
    public void addTips(Tips t) { tips.add(t); }
    public List<Tips> getTips() { return tips; }
}
