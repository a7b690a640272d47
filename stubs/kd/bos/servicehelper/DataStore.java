// Stand-in for the host platform's data store (kd.bos): one in-memory map of DynamicObjects per
// entity name, keyed by id, and the queries that the service helpers run over it.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class DataStore {

    private static final Map<String, Map<Object, DynamicObject>> ENTITIES = new LinkedHashMap<>();

    private static final AtomicLong IDS = new AtomicLong(1_000_000L);

    public static Map<Object, DynamicObject> of(String entityName) {
        return ENTITIES.computeIfAbsent(entityName, k -> new LinkedHashMap<>());
    }

    public static void clear() {
        ENTITIES.clear();
    }

    /**
     * Stores the object under its id, giving an id to it and to each of its entry rows that has none.
     */
    public static void save(DynamicObject dyn) {
        assignId(dyn);
        dyn.getValues().values().stream().filter(DynamicObjectCollection.class::isInstance)
                .forEach(rows -> ((DynamicObjectCollection) rows).forEach(DataStore::assignId));
        of(dyn.getEntityName()).put(dyn.getPkValue(), dyn);
    }

    private static void assignId(DynamicObject dyn) {
        Object pk = dyn.getPkValue();
        dyn.set("id", pk == null || ((Number) pk).longValue() == 0L ? IDS.incrementAndGet() : ((Number) pk).longValue());
    }

    public static List<DynamicObject> find(String entityName, QFilter[] filters) {
        return of(entityName).values().stream().filter(dyn -> matches(filters, path -> resolve(dyn, path)))
                .collect(Collectors.toList());
    }

    private static boolean matches(QFilter[] filters, Function<String, List<Object>> resolver) {
        return filters == null || Arrays.stream(filters).allMatch(filter -> filter.test(resolver));
    }

    /**
     * The values a dotted path reaches: references are followed, entry collections give one value
     * per row, and a reference at the end reads as its id.
     */
    private static List<Object> resolve(DynamicObject dyn, String path) {
        List<Object> current = new ArrayList<>();
        current.add(dyn);
        for (String name : path.trim().split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object item : current) {
                Object value = item instanceof DynamicObject ? ((DynamicObject) item).get(name) : null;
                if (value instanceof DynamicObjectCollection) {
                    next.addAll((DynamicObjectCollection) value);
                } else {
                    next.add(value);
                }
            }
            current = next;
        }
        current.replaceAll(value -> value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        return current;
    }

    /**
     * Selects "path [alias]" items, one row per object, or per entry row where a selected path goes
     * into an entry collection; filters are then tested on that entry row. Rows are sorted by the
     * "column [asc|desc]" terms of orderBy.
     */
    public static DataSet query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        List<String[]> fields = Arrays.stream(selectFields.split(",")).map(item -> item.trim().split("\\s+"))
                .collect(Collectors.toList());
        List<Row> rows = new ArrayList<>();
        for (DynamicObject dyn : of(entityName).values()) {
            String entry = fields.stream().map(field -> field[0].split("\\.")[0])
                    .filter(name -> dyn.get(name) instanceof DynamicObjectCollection).findFirst().orElse(null);
            List<DynamicObject> entryRows = entry == null ? Arrays.asList((DynamicObject) null) : dyn.getDynamicObjectCollection(entry);
            for (DynamicObject entryRow : entryRows) {
                Function<String, List<Object>> resolver = path -> entryRow != null && path.trim().startsWith(entry + ".")
                        ? resolve(entryRow, path.trim().substring(entry.length() + 1)) : resolve(dyn, path);
                if (matches(filters, resolver)) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    fields.forEach(field -> values.put(field[field.length - 1], resolver.apply(field[0]).get(0)));
                    rows.add(new Row(values));
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<Row> order = null;
            for (String term : orderBy.split(",")) {
                String[] parts = term.trim().split("\\s+");
                Comparator<Row> next = Comparator.comparing(row -> (Comparable) QFilter.normalize(row.get(parts[0])),
                        Comparator.nullsFirst(Comparator.naturalOrder()));
                next = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? next.reversed() : next;
                order = order == null ? next : order.thenComparing(next);
            }
            rows.sort(order);
        }
        return new DataSet(rows, null);
    }
}
