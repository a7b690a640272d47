// Stand-in for the finance extension's account version parameter (kd.bos.ext.fi): of its
// arguments, the org, the account master and the period are used here.
package kd.bos.ext.fi.accountref;

import kd.bos.dataentity.entity.DynamicObject;

public class AccountVersionReplaceParam {

    final Long orgId;

    final Long masterId;

    final DynamicObject period;

    public AccountVersionReplaceParam(Long orgId, Long masterId, Long accountId, Long accountTableId, Object date,
                                      DynamicObject period, Long bookTypeId, Object option, Long periodTypeId) {
        this.orgId = orgId;
        this.masterId = masterId;
        this.period = period;
    }
}
