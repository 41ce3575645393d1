// Stand-in for the platform, written from the project's calls.
package kd.bos.form.control;

/** Selected rows (0-based entry row indexes) as the user or the runtime set them. */
public class EntryGrid extends AbstractGrid {
    private int[] selectRows = new int[0];
    public int[] getSelectRows() { return selectRows.clone(); }
    public void setSelectRows(int... rows) { selectRows = rows == null ? new int[0] : rows.clone(); }
}
