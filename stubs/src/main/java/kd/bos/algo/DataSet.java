// Stand-in for the host platform's (forward-only) data set: only the members this project calls.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/** Rows of a query, read once: hasNext/next and iteration consume the same cursor. */
public class DataSet implements Iterable<Row>, Iterator<Row> {
    private final List<String> columns;
    private final List<Object[]> rows;
    private int pos;
    private boolean closed;

    public DataSet(List<String> columns, List<Object[]> rows) {
        this.columns = new ArrayList<>(columns);
        this.rows = new ArrayList<>(rows);
    }

    @Override
    public boolean hasNext() {
        return !closed && pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(columns, rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    public void close() {
        closed = true;
    }
}
