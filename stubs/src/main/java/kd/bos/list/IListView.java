// Stand-in for the platform, written from the project's calls.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    ListSelectedRowCollection getSelectedRows();
    Object getFocusRowPkId();
    void clearSelection();
    void refresh();
}
