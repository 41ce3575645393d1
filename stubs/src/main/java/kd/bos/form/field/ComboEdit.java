// Stand-in for the platform, written from the project's calls.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();
    public List<ComboItem> getComboItems() { return comboItems; }
    public void setComboItems(List<ComboItem> items) { comboItems = items == null ? new ArrayList<>() : items; }
}
