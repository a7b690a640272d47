// Stand-in for the host platform's query filter (kd.bos): "property cp value", joined by or and and,
// evaluated on stored objects. A path that reaches several values (an entry collection) matches
// when any of them does; a reference compares as its id.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    private final List<QFilter> ors = new ArrayList<>();

    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter or(String property, String cp, Object value) {
        ors.add(new QFilter(property, cp, value));
        return this;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    /**
     * The resolver gives the values that a property path reaches on the object being tested.
     */
    public boolean test(Function<String, List<Object>> resolver) {
        boolean self = resolver.apply(property).stream().anyMatch(this::matches)
                || ors.stream().anyMatch(filter -> filter.test(resolver));
        return self && ands.stream().allMatch(filter -> filter.test(resolver));
    }

    private boolean matches(Object actual) {
        Object left = normalize(actual);
        Object right = normalize(value);
        switch (cp.trim().toLowerCase()) {
            case "=":
                return Objects.equals(left, right);
            case "!=":
                return !Objects.equals(left, right);
            case "in":
                return values().contains(left);
            case "not in":
                return !values().contains(left);
            default:
                if (left == null || right == null) {
                    return false;
                }
                @SuppressWarnings("unchecked")
                int order = ((Comparable<Object>) left).compareTo(right);
                return cp.contains("<") ? (order < 0 || (order == 0 && cp.contains("="))) : (order > 0 || (order == 0 && cp.contains("=")));
        }
    }

    private List<Object> values() {
        Collection<?> items = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
        return items.stream().map(QFilter::normalize).collect(Collectors.toList());
    }

    /**
     * Numbers compare by value whatever their type; a reference compares as its id.
     */
    public static Object normalize(Object value) {
        if (value instanceof kd.bos.dataentity.entity.DynamicObject) {
            value = ((kd.bos.dataentity.entity.DynamicObject) value).getPkValue();
        }
        return value instanceof Number ? new BigDecimal(value.toString()).stripTrailingZeros() : value;
    }
}
