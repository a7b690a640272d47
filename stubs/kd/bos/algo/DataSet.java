// Stand-in for the host platform's DataSet (kd.bos): the rows of a query, read once. A data set
// that the DB gave can be filtered by an SQL expression, which the DB evaluates.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final Iterator<Row> rows;

    private final Function<String, DataSet> filter;

    public DataSet(List<Row> rows, Function<String, DataSet> filter) {
        this.rows = rows.iterator();
        this.filter = filter;
    }

    public boolean hasNext() {
        return rows.hasNext();
    }

    public Row next() {
        return rows.next();
    }

    @Override
    public Iterator<Row> iterator() {
        return rows;
    }

    public DataSet filter(String expression) {
        return filter.apply(expression);
    }

    @Override
    public void close() {
    }
}
