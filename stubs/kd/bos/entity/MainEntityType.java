// Stand-in for the host platform's entity type (kd.bos): its fields and table from the schema.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType {

    private final String name;

    private final Map<String, String> schema;

    MainEntityType(String name, Map<String, String> schema) {
        this.name = name;
        this.schema = schema;
    }

    /**
     * The table, or null when the entity has none.
     */
    public String getAlias() {
        return schema.get("table");
    }

    /**
     * Property name to "column TYPE".
     */
    public Map<String, String> getColumns() {
        Map<String, String> columns = new LinkedHashMap<>(schema);
        columns.remove("table");
        return columns;
    }

    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        getColumns().forEach((property, column) -> fields.put(property, () -> column.split("\\s+")[0]));
        return fields;
    }

    /**
     * A new object of the entity, its BIGINT fields set to 0.
     */
    public Object createInstance() {
        DynamicObject dyn = new DynamicObject(name);
        getColumns().forEach((property, column) -> dyn.set(property, column.toUpperCase().endsWith("BIGINT") ? 0L : null));
        return dyn;
    }
}
