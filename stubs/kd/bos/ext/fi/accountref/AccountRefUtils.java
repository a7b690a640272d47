// Stand-in for the finance extension's account version look-up (kd.bos.ext.fi), over bd_accountview.
package kd.bos.ext.fi.accountref;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

public class AccountRefUtils {

    public static String getVersonKey(Long orgId, Long masterId, Long periodId) {
        return "accountversion_" + orgId + "_" + masterId + "_" + periodId;
    }

    /**
     * The version of the master valid at the period's end date: startdate <= end date < enddate.
     */
    public static DynamicObject getCurAccount(AccountVersionReplaceParam param) {
        Object endDate = param.period.getDate("enddate");
        List<DynamicObject> versions = DataStore.find("bd_accountview", new QFilter[]{new QFilter("masterid", "=", param.masterId),
                new QFilter("startdate", "<=", endDate), new QFilter("enddate", ">", endDate)});
        return versions.isEmpty() ? null : versions.get(0);
    }
}
