// Stand-in for the finance base-data module's local currency config (kd.fi.bd): one
// bd_localcurrencyconfig object, whose "balance_<mct>" and "voucher_<mct>" properties name the
// balance and voucher fields of the currency for each amount type.
package kd.fi.bd.business.vo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bd.consts.MCT;

public class LocalCurrencyConfigVO {

    private final DynamicObject config;

    public LocalCurrencyConfigVO(DynamicObject config) {
        this.config = config;
    }

    public String getNumber() {
        return config.getString("number");
    }

    public Field getBalanceField(MCT type) {
        return new Field(config.getString("balance_" + type.name().toLowerCase()));
    }

    public Field getVoucherField(MCT type) {
        return new Field(config.getString("voucher_" + type.name().toLowerCase()));
    }

    public static class Field {

        private final String metaId;

        Field(String metaId) {
            this.metaId = metaId;
        }

        public String getMetaId() {
            return metaId;
        }
    }
}
