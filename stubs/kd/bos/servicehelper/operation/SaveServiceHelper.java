// Stand-in for the host platform's save service (kd.bos), over the in-memory DataStore.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        for (DynamicObject dyn : dataEntities) {
            DataStore.save(dyn);
        }
        return dataEntities;
    }
}
