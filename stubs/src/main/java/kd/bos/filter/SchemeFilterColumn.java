// Stand-in for the platform, written from the project's calls.
package kd.bos.filter;

import java.util.List;

import kd.bos.entity.filter.CompareType;

/** compareTypes is read by reflection (PluginUtil): keep it a field declared on this class, a mutable list. */
public class SchemeFilterColumn extends FilterColumn {
    private final List<CompareType> compareTypes;
    public SchemeFilterColumn(String fieldName, List<CompareType> compareTypes) { super(fieldName); this.compareTypes = compareTypes; }
    public List<CompareType> getCompareTypes() { return compareTypes; }
}
