// Stand-in for the platform, written from the project's calls.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;
import kd.bos.host.db.Conv;

/** A DataSet over rows already read; column names are lower case. */
public class ListDataSet implements DataSet {
    private final List<String> cols;
    private final List<Object[]> rows;
    private int pos;

    public ListDataSet(List<String> cols, List<Object[]> rows) {
        this.cols = cols;
        this.rows = rows;
    }

    public List<String> columns() { return cols; }

    public List<Object[]> rows() { return rows; }

    public Iterator<Row> iterator() { return this; }

    public boolean hasNext() { return pos < rows.size(); }

    public Row next() { return new R(rows.get(pos++)); }

    public void close() { pos = rows.size(); }

    private final class R implements Row {
        private final Object[] v;

        R(Object[] v) { this.v = v; }

        public Object get(int i) { return v[i]; }

        public Object get(String name) {
            int i = cols.indexOf(name.toLowerCase());
            if (i < 0) throw new IllegalArgumentException("no column " + name + " in " + cols);
            return v[i];
        }

        public String getString(String n) { return Conv.str(get(n)); }

        public Long getLong(String n) { return get(n) == null ? null : Conv.toLong(get(n)); }

        public Integer getInteger(String n) { return get(n) == null ? null : (int) Conv.toLong(get(n)); }
    }
}
