// Stand-in for the platform, written from the project's calls.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.mvc.list.ListDataProvider;

public class BeforeCreateListDataProviderArgs extends EventObject {
    private ListDataProvider listDataProvider;
    public BeforeCreateListDataProviderArgs(Object source) { super(source); }
    public ListDataProvider getListDataProvider() { return listDataProvider; }
    public void setListDataProvider(ListDataProvider p) { this.listDataProvider = p; }
}
