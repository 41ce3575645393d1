// Stand-in for the platform, written from the project's calls.
package kd.bos.list;

import kd.bos.entity.filter.CompareType;

public class ListColumnCompareType extends CompareType {
    public ListColumnCompareType(String id, String name) { super(id, name); }
}
