// Stand-in for the platform, written from the project's calls.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    Object getValue(String name);
    Object getValue(String name, int row);
    void setValue(String name, Object value);
    void setValue(String name, Object value, int row);
    DynamicObject getDataEntity();
    DynamicObjectCollection getEntryEntity(String entryName);
    int[] batchCreateNewEntryRow(String entryName, int count);
    boolean getDataChanged();
    void setDataChanged(boolean changed);
}
