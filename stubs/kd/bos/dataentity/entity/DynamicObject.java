// Stand-in for the host platform's DynamicObject (kd.bos): a map of property values of one entity.
// A reference holds a DynamicObject, an entry property a DynamicObjectCollection; the pk is "id".
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject extends DataEntityBase {

    private final String entityName;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = values.get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = values.get(name);
        return value == null ? 0L : ((Number) value).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(values.get(name));
    }

    public Date getDate(String name) {
        return (Date) values.get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) values.get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) values.computeIfAbsent(name, k -> new DynamicObjectCollection());
    }
}
