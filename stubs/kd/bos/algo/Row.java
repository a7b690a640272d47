// Stand-in for the host platform's data set row (kd.bos): column names match without regard to case.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

public class Row {

    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public Row(Map<String, Object> values) {
        this.values.putAll(values);
    }

    public Object get(String name) {
        return values.get(name);
    }

    public Long getLong(String name) {
        Object value = values.get(name);
        return value == null ? null : ((Number) value).longValue();
    }

    public Integer getInteger(String name) {
        Object value = values.get(name);
        return value == null ? null : ((Number) value).intValue();
    }

    public String getString(String name) {
        Object value = values.get(name);
        return value == null ? null : value.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = values.get(name);
        return value == null ? null : new BigDecimal(value.toString());
    }
}
