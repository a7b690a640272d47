/*
 * Builds a ShardingHintContext for the gl_voucher entity from the given voucher ids, passing the
 * collection through as is.
 */
package kd.fi.gl.util.voucher;

import java.util.Collection;

import kd.bos.xdb.hint.ShardingHintContext;

/**
 * 凭证分片提示：按凭证主键路由
 */
public class VoucherHintBuilder {

    public static ShardingHintContext buildPKHint(Collection<Long> voucherIds) {
        return new ShardingHintContext("gl_voucher", voucherIds);
    }
}
