// Stand-in for the finance base-data module's PeriodUtil (kd.fi.bd): the ids of the bd_period
// objects whose id compares with the given period by cp.
package kd.fi.bd.util;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

public class PeriodUtil {

    public static List<Object> getAvailableEndPeriodIds(String cp, Long periodId, Long orgId) {
        return DataStore.find("bd_period", new QFilter[]{new QFilter("id", cp, periodId)}).stream()
                .map(DataEntityBase::getPkValue).collect(Collectors.toList());
    }
}
