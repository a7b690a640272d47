// Stand-in for the finance base-data module's local currency service (kd.fi.bd): the enabled
// bd_localcurrencyconfig objects of the DataStore.
package kd.fi.bd.business.service;

import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;

import org.apache.commons.collections4.list.UnmodifiableList;

public class LocalCurrencyConfigService {

    public static UnmodifiableList<LocalCurrencyConfigVO> queryEnableCurrencies() {
        return new UnmodifiableList<>(DataStore.find("bd_localcurrencyconfig", new QFilter[]{new QFilter("enable", "=", Boolean.TRUE)})
                .stream().map(LocalCurrencyConfigVO::new).collect(Collectors.toList()));
    }
}
