// Stand-in for the finance base-data module's account filters (kd.fi.bd): the given filters joined.
package kd.fi.bd.util;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class AccountUtils {

    public static QFilter getAccountDataFilter(Long orgId, Long accountTableId, List<QFilter> filters) {
        QFilter result = filters.get(0);
        filters.subList(1, filters.size()).forEach(result::and);
        return result;
    }
}
