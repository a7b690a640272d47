// Stand-in for the finance base-data module's voucher query (kd.fi.bd), over gl_voucher.
package kd.fi.bd.service.balance;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class VoucherQueryUtils {

    public static DataSet queryDataSet(String selectFields, QFilter[] filters, String orderBy, int top) {
        return QueryServiceHelper.queryDataSet("VoucherQueryUtils.queryDataSet", "gl_voucher", selectFields, filters, orderBy);
    }
}
