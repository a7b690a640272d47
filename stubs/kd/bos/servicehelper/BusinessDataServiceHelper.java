// Stand-in for the host platform's business data service (kd.bos), over the in-memory DataStore:
// the stored objects themselves are handed out.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        DataStore.find(entityName, filters).forEach(dyn -> result.put(dyn.getPkValue(), dyn));
        return result;
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return DataStore.of(entityName).get(pk);
    }
}
