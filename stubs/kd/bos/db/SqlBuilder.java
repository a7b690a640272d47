// Stand-in for the host platform's SQL builder (kd.bos): SQL text with its parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();

    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        params.addAll(Arrays.asList(values));
        return this;
    }

    public SqlBuilder appendIn(String text, Object[] values) {
        return append(text + " IN (" + String.join(",", Collections.nCopies(values.length, "?")) + ")", values);
    }

    String getSql() {
        return sql.toString();
    }

    Object[] getParams() {
        return params.toArray();
    }
}
