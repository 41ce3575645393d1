// Stand-in for the platform, written from the project's calls.
package kd.bos.algo;

import java.util.Iterator;

/** Rows read once, in order. */
public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    void close();
}
