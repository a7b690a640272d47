// Stand-in for the host platform's delete service (kd.bos), over the in-memory DataStore.
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        List<DynamicObject> matches = DataStore.find(entityName, filters);
        matches.forEach(dyn -> DataStore.of(entityName).remove(dyn.getPkValue()));
        return matches.size();
    }
}
