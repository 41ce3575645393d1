// Stand-in for the platform, written from the project's calls.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.EnableCustomSumEvent;
import kd.bos.list.events.ListRowClickEvent;

public class AbstractListPlugin extends AbstractFormPlugin {
    public ListSelectedRowCollection getSelectedRows() { return ((IListView) getView()).getSelectedRows(); }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) { }
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) { }
    public void filterContainerInit(FilterContainerInitArgs args) { }
    public void setEnableCustomSum(EnableCustomSumEvent args) { }
    public void setFilter(SetFilterEvent e) { }
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) { }
    public void beforePackageData(BeforePackageDataEvent e) { }
    public void packageData(PackageDataEvent e) { }
    public void listRowClick(ListRowClickEvent evt) { }
    public void billListHyperLinkClick(HyperLinkClickArgs args) { }
    public void beforeShowBill(BeforeShowBillFormEvent e) { }
}
