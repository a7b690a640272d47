/*
 * Demonstrates the carry-over record life cycle end to end against the host's in-memory store.
 * main builds a small ledger and converts two balances to AmountInfo. It then saves a carry-over
 * voucher whose CARRY_INFO names two contexts, writes their records and queries them with
 * existLog. Next it re-saves the voucher with fewer entries, deletes it, and finally asks which
 * account masters need carry-over. BalanceCarryOverUtilsTest imports these static helpers, so any
 * change to the ledger data changes what those tests expect.
 */
package kd.fi.gl.voucher.carryover.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.balancecarryover.BalanceCarryOverContext;
import kd.fi.gl.balancecarryover.BalanceCarryOverParam;

/**
 * The ledger's part around BalanceCarryOverUtils: a small ledger is put into the host's store, then
 * the carry-over life cycle runs on it and each result is printed.
 */
public class BalanceCarryOverExample {

    /**
     * Fixed ids shared by the balances, contexts and parameters of the example and the tests.
     */
    static final long ORG = 100L, BOOK_TYPE = 1L, ACCOUNT_TABLE = 7L, PERIOD = 1L;

    public static void main(String[] args) {
        buildLedger();
        System.out.println("Balances to amounts:");
        BalanceCarryOverUtils.batchParseBalance2AmountInfo(Arrays.asList(801L, 802L))
                .forEach((id, info) -> System.out.println("  balance " + id + ": " + info));

        // Contexts line up with the two balances: master 1001 with assgrp 501 and comassist 11,
        // 12, and master 1002 with assgrp 502 and comassist 13.
        List<BalanceCarryOverContext> contexts = Arrays.asList(context(1001L, 501L, 11L, 12L), context(1002L, 502L, 13L));
        // Four entries, two per context in context order. The tests show that a record is written
        // on the first entry of each pair.
        DynamicObject voucher = saveCarryOverVoucher("C-0001", 1001L, 1002L, 1002L, 1002L);
        OperateOption option = OperateOption.create();
        // The contexts reach writeLog as a JSON string under CARRY_INFO.
        option.setVariableValue(BalanceCarryOverUtils.CARRY_INFO, SerializationUtils.toJsonString(contexts));
        BalanceCarryOverUtils.writeLog(new DynamicObject[]{voucher}, option);
        System.out.println("Records after saving voucher C-0001 with entries " + entryIds(voucher) + ": " + records());

        System.out.println("existLog for those contexts:\n" + BalanceCarryOverUtils.existLog(contexts).orElse("(empty)"));
        // Assgrp 503 was never written, so this call shows the empty case.
        System.out.println("existLog for another balance: "
                + BalanceCarryOverUtils.existLog(Collections.singletonList(context(1002L, 503L))).orElse("(empty)"));

        // Dropping seq 3 and 4 removes the second context's entries. writeLog then runs without
        // CARRY_INFO, and the tests expect only the first entry's record to remain.
        voucher.getDynamicObjectCollection("entries").removeIf(entry -> entry.getInt("seq") > 2);
        SaveServiceHelper.save(new DynamicObject[]{voucher});
        BalanceCarryOverUtils.writeLog(new DynamicObject[]{voucher}, OperateOption.create());
        System.out.println("Records after re-saving C-0001 with entries " + entryIds(voucher) + ": " + records());

        // Deletion applies here because the voucher's sourcetype is "c".
        BalanceCarryOverUtils.removeLog(new DynamicObject[]{voucher});
        System.out.println("Records after deleting C-0001: " + records());

        // With this ledger the tests expect only 1001, whose balance holds org 200, the non-leaf
        // row of structure view 15.
        System.out.println("Account masters that need carry-over: " + BalanceCarryOverUtils.needBalanceCarryOverForAccheck(
                new BalanceCarryOverParam(ORG, BOOK_TYPE, ACCOUNT_TABLE, PERIOD), new HashSet<>(Arrays.asList(1001L, 1002L))));
    }

    /**
     * Two periods and the open end period 99, two assist items (customer, and department over the org
     * structure), two leaf accounts, two balances of period 1 and one enabled local currency.
     */
    static void buildLedger() {
        // Period end dates pick account versions: period 1 ends inside the 2020–2100 range of
        // accounts 1001 and 1002.
        save("bd_period", "id", 1L, "enddate", java.sql.Date.valueOf("2024-01-31"));
        save("bd_period", "id", 2L, "enddate", java.sql.Date.valueOf("2024-02-29"));
        save("bd_period", "id", 99L, "enddate", java.sql.Date.valueOf("9999-12-31"));
        DynamicObject customer = save("bd_asstacttype", "id", 31L, "flexfield", "f0001", "valuetype", "1", "valuesource", "bd_customer", "orgfunc", 0L);
        // flexfield is the key used inside gl_assgrp JSON values. With orgfunc 0, this bos_org
        // item is expected by the tests to map to "bos_org+15".
        DynamicObject department = save("bd_asstacttype", "id", 32L, "flexfield", "f0002", "valuetype", "1", "valuesource", "bos_org", "orgfunc", 0L);
        // Org 200 is a non-leaf and org 201 a leaf in view 15, which are the cases the org-parent
        // helpers are tested on.
        save("bos_org_structure", "id", 41L, "view", 15L, "org", 200L, "isleaf", false);
        save("bos_org_structure", "id", 42L, "view", 15L, "org", 201L, "isleaf", true);
        // Account 1001 checks two items: customer, required but not detail, and department,
        // optional and detail.
        save("bd_accountview", "id", 1001L, "masterid", 1001L, "number", "1122", "accounttable", ACCOUNT_TABLE, "isleaf", true,
                "startdate", java.sql.Date.valueOf("2020-01-01"), "enddate", java.sql.Date.valueOf("2100-01-01"),
                "checkitementry", rows(row("asstactitem", customer, "enaccheck", true, "isrequire", true, "isdetail", false),
                        row("asstactitem", department, "enaccheck", true, "isrequire", false, "isdetail", true)));
        save("bd_accountview", "id", 1002L, "masterid", 1002L, "number", "2202", "accounttable", ACCOUNT_TABLE, "isleaf", true,
                "startdate", java.sql.Date.valueOf("2020-01-01"), "enddate", java.sql.Date.valueOf("2100-01-01"),
                "checkitementry", rows(row("asstactitem", customer, "enaccheck", true, "isrequire", true, "isdetail", false)));
        // Balance 801 has values for both items of 1001; balance 802 has only the customer value
        // that 1002 requires.
        balance(801L, 1001L, save("gl_assgrp", "id", 501L, "value", "{\"f0001\":\"301\",\"f0002\":\"200\"}"), "120.50", 11L, 12L);
        balance(802L, 1002L, save("gl_assgrp", "id", 502L, "value", "{\"f0001\":\"302\"}"), "-80", 13L, 0L);
        // The only enabled local currency. balance_end names the balance column read for "USD",
        // and voucher_end names the voucher column.
        save("bd_localcurrencyconfig", "id", 61L, "number", "USD", "enable", true, "balance_end", "endlocalusd", "voucher_end", "localusd");
    }

    /**
     * Saves one balance of period 1 with quantity 1 and equal original and local amounts. The USD
     * amount is 0.14 times the amount, so 120.50 gives 16.8700.
     */
    private static void balance(long id, long account, DynamicObject assgrp, String amount, long comassist1, long comassist2) {
        java.math.BigDecimal end = new java.math.BigDecimal(amount);
        save("gl_balance", "id", id, "org", ORG, "booktype", BOOK_TYPE, "accounttable", ACCOUNT_TABLE, "account", account,
                "assgrp", assgrp, "currency", 1L, "measureunit", 0L, "period", PERIOD, "endperiod", 99L, "endqty", java.math.BigDecimal.ONE,
                "endfor", end, "endlocal", end, "endlocalusd", end.multiply(new java.math.BigDecimal("0.14")),
                "comassist1", comassist1, "comassist2", comassist2, "comassist3", 0L);
    }

    /**
     * Contexts leave measure unit at 0, matching the balances, and take their comassist ids in
     * column order.
     */
    static BalanceCarryOverContext context(long accountMasterId, long assgrpId, Long... comassistIds) {
        BalanceCarryOverContext context = new BalanceCarryOverContext();
        context.setOrgId(ORG);
        context.setBookTypeId(BOOK_TYPE);
        context.setAccountTableId(ACCOUNT_TABLE);
        context.setSearchPeriodId(PERIOD);
        context.setAccountMasterId(accountMasterId);
        context.setAssgrpId(assgrpId);
        context.setCurrencyId(1L);
        context.setComassistIds(Arrays.asList(comassistIds));
        return context;
    }

    /**
     * A carry-over voucher whose entries, seq 1, 2, ..., use the given account versions.
     */
    static DynamicObject saveCarryOverVoucher(String billno, Long... entryAccountIds) {
        List<DynamicObject> entries = new ArrayList<>();
        for (int i = 0; i < entryAccountIds.length; i++) {
            // Each entry points to the stored account version with the given id.
            entries.add(row("seq", i + 1, "account", BusinessDataServiceHelper.loadSingleFromCache(entryAccountIds[i], "bd_accountview")));
        }
        // Sourcetype "c" is what makes isCarryOverVoucher true in the tests. A call with no ids
        // saves a voucher with no entries.
        return save("gl_voucher", "billno", billno, "sourcetype", "c", "entries", rows(entries.toArray(new DynamicObject[0])));
    }

    static List<Object> entryIds(DynamicObject voucher) {
        // Entry primary keys in seq order, used to name the records in the output.
        return voucher.getDynamicObjectCollection("entries").stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /**
     * The stored carry-over records as "entry:account/assgrp/comassist1,comassist2,comassist3".
     */
    static List<String> records() {
        // Reads every carry-over record with all its fields, but prints only three comassist
        // columns.
        return BusinessDataServiceHelper.loadFromCache("gl_carryover_record", "*", null).values().stream()
                .map(r -> r.getLong("voucherentryid") + ":" + r.getLong("account") + "/" + r.getLong("assgrp") + "/"
                        + r.getLong("comassist1") + "," + r.getLong("comassist2") + "," + r.getLong("comassist3"))
                .collect(Collectors.toList());
    }

    static DynamicObject save(String entityName, Object... propertyValues) {
        DynamicObject dyn = create(entityName, propertyValues);
        SaveServiceHelper.save(new DynamicObject[]{dyn});
        return dyn;
    }

    static DynamicObject row(Object... propertyValues) {
        // Every child row uses the single entity named "entry", whatever collection it goes into.
        return create("entry", propertyValues);
    }

    private static DynamicObject create(String entityName, Object[] propertyValues) {
        DynamicObject dyn = (DynamicObject) EntityMetadataCache.getDataEntityType(entityName).createInstance();
        // Arguments are name/value pairs. An odd count makes propertyValues[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < propertyValues.length; i += 2) {
            dyn.set((String) propertyValues[i], propertyValues[i + 1]);
        }
        return dyn;
    }

    static kd.bos.dataentity.entity.DynamicObjectCollection rows(DynamicObject... rows) {
        kd.bos.dataentity.entity.DynamicObjectCollection collection = new kd.bos.dataentity.entity.DynamicObjectCollection();
        collection.addAll(Arrays.asList(rows));
        return collection;
    }
}
