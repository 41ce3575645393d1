// Stand-in for the platform, written from the project's calls.
package kd.bos.form.control;

import kd.bos.entity.datamodel.IDataModel;

public class AbstractGrid extends Control {
    public IDataModel getModel() { return view.getModel(); }
}
