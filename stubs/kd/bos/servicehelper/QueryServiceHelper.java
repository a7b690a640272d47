// Stand-in for the host platform's query service (kd.bos), over the in-memory DataStore.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return DataStore.query(entityName, selectFields, filters, orderBy);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !DataStore.find(entityName, filters).isEmpty();
    }
}
