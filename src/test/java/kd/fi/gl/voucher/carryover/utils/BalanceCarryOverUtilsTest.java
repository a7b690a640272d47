/*
 * Runs BalanceCarryOverUtils against the ledger that BalanceCarryOverExample builds in the host's
 * DataStore. Each test starts from a cleared store, thread cache and replaced-account map, plus a
 * freshly built ledger. That keeps records, cached periods and cached account versions from one
 * test out of the next. The tests cover balance parsing and the write, remove and exist cycle of
 * records keyed by voucher entry. They also cover the check-item rule that marks masters for
 * carry-over, assist and org-tree helpers, period and version lookups with their caching,
 * multi-currency field names and debug logging.
 */
package kd.fi.gl.voucher.carryover.utils;

import static kd.fi.gl.voucher.carryover.utils.BalanceCarryOverExample.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.*;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DataStore;
import kd.fi.bd.consts.MCT;
import kd.fi.gl.balancecarryover.AssistDifferentMsgContext;
import kd.fi.gl.balancecarryover.BalanceCarryOverContext;
import kd.fi.gl.balancecarryover.BalanceCarryOverParam;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheKeyPrefix;
import kd.fi.gl.cache.LocalCacheHelper;
import kd.fi.gl.finalprocess.info.AmountInfo;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BalanceCarryOverUtilsTest {

    /**
     * Same contexts as the example: balance 801 with comassist 11, 12, and balance 802 with 13.
     */
    private final List<BalanceCarryOverContext> contexts = Arrays.asList(context(1001L, 501L, 11L, 12L), context(1002L, 502L, 13L));

    @BeforeEach
    void setUp() {
        // Clears stored rows, thread-scoped caches and the process-wide replaced-account map
        // before rebuilding the ledger. The last one outlives ThreadCache.clear, as
        // accountVersionAndPeriodAreLookedUpAndCached shows.
        DataStore.clear();
        ThreadCache.clear();
        // The map is absent until a version lookup has stored it, hence the null check.
        Map<?, ?> replacedAccounts = LocalCacheHelper.get(CacheKey.getCacheKey(CacheKeyPrefix.GL_ACCOUNT_REPLACE), Map.class);
        if (replacedAccounts != null) {
            replacedAccounts.clear();
        }
        buildLedger();
    }

    /**
     * Saves voucher C-0001 and writes its records with the given contexts as CARRY_INFO; entries
     * come two per context, in context order.
     */
    private DynamicObject writeCarryOverVoucher(List<BalanceCarryOverContext> carried, Long... entryAccountIds) {
        DynamicObject voucher = saveCarryOverVoucher("C-0001", entryAccountIds);
        OperateOption option = OperateOption.create();
        option.setVariableValue(BalanceCarryOverUtils.CARRY_INFO, SerializationUtils.toJsonString(carried));
        BalanceCarryOverUtils.writeLog(new DynamicObject[]{voucher}, option);
        return voucher;
    }

    @Test
    void balancesToAmounts() {
        // 801 is passed twice but yields one entry, because results are keyed by balance id.
        Map<Long, AmountInfo> infos = BalanceCarryOverUtils.batchParseBalance2AmountInfo(Arrays.asList(801L, 802L, 801L));
        assertEquals(2, infos.size());
        AmountInfo info = infos.get(801L);
        assertEquals(Arrays.asList(1001L, 501L, 1L, 0L), Arrays.asList(info.getAccountId(), info.getAssgrpId(), info.getCurrencyId(), info.getMeasureUnitId()));
        assertEquals(Arrays.asList(BigDecimal.ONE, new BigDecimal("120.50"), new BigDecimal("120.50")), Arrays.asList(info.getQty(), info.getOriAmount(), info.getLocAmount()));
        assertEquals("1", info.getDc());
        // Three comassist columns; 801's comassist3 is 0 and is still present.
        assertEquals("{1=11, 2=12, 3=0}", info.getComAssistIdMap().toString());
        // 120.50 × 0.14 = 16.8700, and compareTo ignores the difference in scale from 16.87.
        assertEquals(0, new BigDecimal("16.87").compareTo(info.getMulCurAmountMap().get("USD")));
    }

    @Test
    void writeLogRecordsEachEntryPairOfCarryOverVouchers() {
        // A voucher with sourcetype "a" given the same CARRY_INFO must add no records.
        DynamicObject other = save("gl_voucher", "billno", "A-0001", "sourcetype", "a", "entries", rows(row("seq", 1)));
        DynamicObject voucher = writeCarryOverVoucher(contexts, 1001L, 1001L, 1002L, 1002L);
        OperateOption option = OperateOption.create();
        option.setVariableValue(BalanceCarryOverUtils.CARRY_INFO, SerializationUtils.toJsonString(contexts));
        BalanceCarryOverUtils.writeLog(new DynamicObject[]{other}, option);
        List<Object> entryIds = entryIds(voucher);
        // One record per pair of entries, on the pair's first entry. The second context's single
        // comassist id is padded to 13,0,0.
        assertEquals(Arrays.asList(entryIds.get(0) + ":1001/501/11,12,0", entryIds.get(2) + ":1002/502/13,0,0"), records());
        // Any record will do: both carry the voucher id, org, book type, currency 1 and measure
        // unit 0.
        DynamicObject record = DataStore.of("gl_carryover_record").values().iterator().next();
        assertEquals(Arrays.asList(voucher.getPkValue(), ORG, BOOK_TYPE, 1L, 0L),
                Arrays.asList(record.get("voucherid"), record.get("org"), record.get("booktype"), record.get("currency"), record.get("measureunit")));
    }

    @Test
    void writeLogWithoutCarryInfoTrimsRecordsOfRemovedEntries() {
        DynamicObject voucher = writeCarryOverVoucher(contexts, 1001L, 1001L, 1002L, 1002L);
        // Entries are removed in memory only. writeLog without CARRY_INFO then drops the record on
        // entry 3 and keeps the one on entry 1.
        voucher.getDynamicObjectCollection("entries").removeIf(entry -> entry.getInt("seq") > 2);
        BalanceCarryOverUtils.writeLog(new DynamicObject[]{voucher}, OperateOption.create());
        assertEquals(Collections.singletonList(entryIds(voucher).get(0) + ":1001/501/11,12,0"), records());
    }

    @Test
    void removeLogDropsRecordsOfCarryOverVouchersOnly() {
        DynamicObject voucher = writeCarryOverVoucher(contexts, 1001L, 1001L, 1002L, 1002L);
        // With sourcetype "a" the call leaves both records; only after switching back to "c" are
        // they removed.
        voucher.set("sourcetype", "a");
        BalanceCarryOverUtils.removeLog(new DynamicObject[]{voucher});
        assertEquals(2, records().size());
        voucher.set("sourcetype", "c");
        BalanceCarryOverUtils.removeLog(new DynamicObject[]{voucher});
        assertEquals(Collections.emptyList(), records());
    }

    private static Set<String> seqs(String... seqs) {
        return new HashSet<>(Arrays.asList(seqs));
    }

    /**
     * The entry seqs that the message gives for voucher C-0001, in any order.
     */
    private static Set<String> seqs(Optional<String> message) {
        // An empty Optional makes get throw NoSuchElementException, which fails the test.
        String text = message.get();
        // 16 is the length of the prefix 凭证号：C-0001，分录行号：. The seqs run from there to the last
        // full-width stop and are split on commas.
        return seqs(text.substring(text.indexOf("凭证号：C-0001，分录行号：") + 16, text.lastIndexOf("。")).split(","));
    }

    @Test
    void existLogNamesVoucherAndEntrySeqs() {
        // Nothing has been written yet, so there is no message.
        assertFalse(BalanceCarryOverUtils.existLog(contexts).isPresent());
        writeCarryOverVoucher(contexts, 1001L, 1001L, 1002L, 1002L);
        // The second context holds one comassist id of three and still matches its record.
        assertEquals(seqs("3", "4"), seqs(BalanceCarryOverUtils.existLog(Collections.singletonList(contexts.get(1)))));
        assertEquals(seqs("1", "2", "3", "4"), seqs(BalanceCarryOverUtils.existLog(contexts)));
        // A different comassist id, 14 instead of 13, matches no record.
        assertFalse(BalanceCarryOverUtils.existLog(Collections.singletonList(context(1002L, 502L, 14L))).isPresent());
    }

    /**
     * Master 1003 has versions 2001, 2002 and 2003 (current at period 1), each with other assist
     * features; its entries on 2002 are one change behind, those on 2001 two.
     */
    private void versionedAccount() {
        DynamicObject customer = DataStore.of("bd_asstacttype").get(31L);
        // Each row holds version id, start date, end date and isdetail flag. Period 1 ends
        // 2024-01-31, which falls in version 2003.
        String[][] versions = {{"2001", "2020-01-01", "2021-01-01", "true"}, {"2002", "2021-01-01", "2022-01-01", "false"}, {"2003", "2022-01-01", "2100-01-01", "true"}};
        for (String[] version : versions) {
            save("bd_accountview", "id", Long.valueOf(version[0]), "masterid", 1003L, "accounttable", ACCOUNT_TABLE, "isleaf", true,
                    "startdate", java.sql.Date.valueOf(version[1]), "enddate", java.sql.Date.valueOf(version[2]),
                    "checkitementry", rows(row("asstactitem", customer, "enaccheck", true, "isrequire", true, "isdetail", Boolean.valueOf(version[3]))));
        }
    }

    @Test
    void existLogLeavesOutEntriesMoreThanOneAssistChangeBehind() {
        versionedAccount();
        List<BalanceCarryOverContext> carried = Arrays.asList(context(1003L, 601L), context(1003L, 602L));
        // Entries 1 and 2 use version 2002 and belong to context 601; entries 3 and 4 use 2001 and
        // belong to 602.
        writeCarryOverVoucher(carried, 2002L, 2002L, 2001L, 2001L);
        // Without assist differences, every entry of both contexts is reported.
        assertEquals(seqs("1", "2", "3", "4"), seqs(BalanceCarryOverUtils.existLog(carried)));
        AssistDifferentMsgContext diff = new AssistDifferentMsgContext();
        diff.setDeleteAssists(Collections.singleton("f0001"));
        carried.get(1).setAssistDifferentMsg(diff);
        // Once context 602 carries a deleted assist, its entries on 2001, two versions behind, are
        // no longer reported.
        assertEquals(seqs("1", "2"), seqs(BalanceCarryOverUtils.existLog(carried)));
    }

    /**
     * Saves a leaf account that is its own master, with one optional detail check item, plus a
     * period 1 balance. A null assgrpValue stores assgrp 0.
     */
    private static void accountWithBalance(long master, DynamicObject item, boolean enabled, Object assgrpValue, String amount) {
        save("bd_accountview", "id", master, "masterid", master, "accounttable", ACCOUNT_TABLE, "isleaf", true,
                "startdate", java.sql.Date.valueOf("2020-01-01"), "enddate", java.sql.Date.valueOf("2100-01-01"),
                "checkitementry", rows(row("asstactitem", item, "enaccheck", enabled, "isrequire", false, "isdetail", true)));
        Object assgrp = assgrpValue == null ? 0L : save("gl_assgrp", "value", assgrpValue);
        save("gl_balance", "org", ORG, "booktype", BOOK_TYPE, "accounttable", ACCOUNT_TABLE, "account", master, "assgrp", assgrp,
                "period", PERIOD, "endperiod", 99L, "endfor", new BigDecimal(amount), "endlocal", new BigDecimal(amount));
    }

    @Test
    void needBalanceCarryOverForAccheckMarksMissingAndNonLeafValues() {
        BalanceCarryOverParam param = new BalanceCarryOverParam(ORG, BOOK_TYPE, ACCOUNT_TABLE, PERIOD);
        // Only 1001 is marked; its balance holds org 200, the non-leaf row of view 15, on a detail
        // item.
        assertEquals(Collections.singletonList(1001L), BalanceCarryOverUtils.needBalanceCarryOverForAccheck(param, new HashSet<>(Arrays.asList(1001L, 1002L))));
    }

    @Test
    void needBalanceCarryOverForAccheckBranches() {
        DynamicObject customer = DataStore.of("bd_asstacttype").get(31L);
        // Two tree-valued items, under flex fields f0003 and f0004, over administrative divisions
        // and material groups.
        DynamicObject division = save("bd_asstacttype", "flexfield", "f0003", "valuetype", "1", "valuesource", "bd_admindivision", "orgfunc", 0L);
        DynamicObject group = save("bd_asstacttype", "flexfield", "f0004", "valuetype", "1", "valuesource", "bd_materialgroup", "orgfunc", 0L);
        save("bd_admindivision", "id", 71L, "isleaf", false);
        save("bd_materialgroup", "id", 81L, "isleaf", false);
        save("bd_materialgroup", "id", 82L, "isleaf", true);
        // 1101 and 1102 are marked because the customer value is missing: 1101 has no assist group
        // at all, and 1102 has only another field.
        accountWithBalance(1101L, customer, true, null, "5");
        accountWithBalance(1102L, customer, true, "{\"f0002\":\"201\"}", "5");
        // 1103 has its check disabled and 1104 a zero amount, so neither is marked.
        accountWithBalance(1103L, customer, false, "{}", "5");
        accountWithBalance(1104L, customer, true, null, "0");
        // Non-leaf values 71 and 81 mark 1105 and 1106, while leaf 82 leaves 1107 out.
        accountWithBalance(1105L, division, true, "{\"f0003\":\"71\"}", "5");
        accountWithBalance(1106L, group, true, "{\"f0004\":\"81\"}", "5");
        accountWithBalance(1107L, group, true, "{\"f0004\":\"82\"}", "5");
        accountWithBalance(1108L, group, true, "{\"f0004\":\"81\"}", "5");
        // 1108 holds non-leaf 81, but its item is no longer detail, so it is not marked.
        DataStore.of("bd_accountview").get(1108L).getDynamicObjectCollection("checkitementry").get(0).set("isdetail", false);
        accountWithBalance(1109L, customer, true, null, "5");
        // 1109 stops being a leaf account and is not marked, even though its value is missing.
        DataStore.of("bd_accountview").get(1109L).set("isleaf", false);
        List<Long> marked = BalanceCarryOverUtils.needBalanceCarryOverForAccheck(new BalanceCarryOverParam(ORG, BOOK_TYPE, ACCOUNT_TABLE, PERIOD),
                new HashSet<>(Arrays.asList(1101L, 1102L, 1103L, 1104L, 1105L, 1106L, 1107L, 1108L, 1109L)));
        // Compared as sets, because the returned order is not part of the expectation.
        assertEquals(new HashSet<>(Arrays.asList(1101L, 1102L, 1105L, 1106L)), new HashSet<>(marked));
    }

    @Test
    void assistHelpers() {
        Collection<DynamicObject> accounts = DataStore.of("bd_accountview").values();
        // Disables the second check item of the first account in store order, so f0002 drops out
        // of the result.
        accounts.iterator().next().getDynamicObjectCollection("checkitementry").get(1).set("enaccheck", false);
        assertEquals(new HashSet<>(Collections.singletonList("f0001")), BalanceCarryOverUtils.getAccheckFlexFields(accounts));
        save("bd_asstacttype", "flexfield", "f0004", "valuetype", "1", "valuesource", "bd_materialgroup", "orgfunc", 0L);
        Map<String, String> entryIds = BalanceCarryOverUtils.flexFieldToEntryId(new HashSet<>(Arrays.asList("f0001", "f0002", "f0004")));
        // Adds a tree-valued entity and a null source by hand, to test getTreeAssists on them.
        entryIds.put("f0005", "bd_admindivision");
        entryIds.put("f0006", null);
        // f0001, sourced from bd_customer, and the null entry are left out; bos_org, material
        // group and administrative division count as trees.
        assertEquals(new HashSet<>(Arrays.asList("f0002", "f0004", "f0005")), new HashSet<>(BalanceCarryOverUtils.getTreeAssists(entryIds)));
        // Org 200 is a non-leaf in view 15 and 201 a leaf; view 16 has no rows.
        assertTrue(BalanceCarryOverUtils.exitOrgParentData(15L, Arrays.asList(200L, 201L)));
        assertFalse(BalanceCarryOverUtils.exitOrgParentData(15L, Collections.singletonList(201L)));
        assertFalse(BalanceCarryOverUtils.exitOrgParentData(16L, Collections.singletonList(200L)));
        assertEquals(Collections.singletonList(200L), BalanceCarryOverUtils.queryOrgParentData(15L, Arrays.asList(200L, 201L)));
        assertEquals(Collections.singletonList(200L), BalanceCarryOverUtils.getUnleafeValue("f0002", Arrays.asList(200L, 201L), entryIds));
        save("bd_materialgroup", "id", 81L, "isleaf", false);
        save("bd_materialgroup", "id", 82L, "isleaf", true);
        // The same helper reads leaf flags from the material group entity for f0004.
        assertEquals(Collections.singletonList(81L), BalanceCarryOverUtils.getUnleafeValue("f0004", Arrays.asList(81L, 82L), entryIds));
        Map<Long, Map<String, Object>> parsed = new HashMap<>();
        assertEquals("301", BalanceCarryOverUtils.getAssgrpValueMap(501L, "{\"f0001\":\"301\"}", parsed).get("f0001"));
        // Null JSON reuses the map parsed earlier for id 501 from the shared parsed map.
        assertSame(parsed.get(501L), BalanceCarryOverUtils.getAssgrpValueMap(501L, null, parsed));
        // Blank JSON yields null; malformed JSON throws KDBizException.
        assertNull(BalanceCarryOverUtils.getAssgrpValueMap(502L, " ", parsed));
        assertThrows(KDBizException.class, () -> BalanceCarryOverUtils.getAssgrpValueMap(503L, "{f0001:", parsed));
    }

    @Test
    void flexFieldToEntryIdByValueType() {
        // A non-zero orgfunc becomes the suffix: 10 gives bos_org+10, while orgfunc 0 on f0002
        // gives bos_org+15.
        save("bd_asstacttype", "flexfield", "f0007", "valuetype", "1", "valuesource", "bos_org", "orgfunc", 10L);
        save("bd_asstacttype", "flexfield", "f0008", "valuetype", "2", "valuesource", "", "orgfunc", 0L);
        // Value type 3 yields no entry, and type 2 maps to bos_assistantdata_detail despite its
        // empty source.
        save("bd_asstacttype", "flexfield", "f0009", "valuetype", "3", "valuesource", "", "orgfunc", 0L);
        Map<String, String> entryIds = BalanceCarryOverUtils.flexFieldToEntryId(new HashSet<>(Arrays.asList("f0001", "f0002", "f0007", "f0008", "f0009")));
        Map<String, String> expected = new HashMap<>();
        expected.put("f0001", "bd_customer");
        expected.put("f0002", "bos_org+15");
        expected.put("f0007", "bos_org+10");
        expected.put("f0008", "bos_assistantdata_detail");
        assertEquals(expected, entryIds);
    }

    @Test
    void accountVersionAndPeriodAreLookedUpAndCached() {
        versionedAccount();
        assertEquals(2003L, BalanceCarryOverUtils.getReplaceAccount(ORG, 1003L, PERIOD).getLong("id"));
        // A new period ending 2020-06-30 falls within version 2001.
        assertEquals(2001L, BalanceCarryOverUtils.getReplaceAccount(ORG, 1003L, save("bd_period", "enddate", java.sql.Date.valueOf("2020-06-30")).getLong("id")).getLong("id"));
        DynamicObject period = BalanceCarryOverUtils.getPeriodDyn(2L);
        assertEquals(java.sql.Date.valueOf("2024-02-29"), BalanceCarryOverUtils.getEndDate(2L));
        DataStore.of("bd_period").remove(2L);
        DataStore.of("bd_accountview").remove(2003L);
        // The period survives removal from the store, so getPeriodDyn serves it from a cache.
        assertSame(period, BalanceCarryOverUtils.getPeriodDyn(2L));
        ThreadCache.clear();
        // After ThreadCache.clear the removed version 2003 is still returned, so the version
        // lookup lives in a cache that ThreadCache.clear does not touch.
        assertEquals(2003L, BalanceCarryOverUtils.getReplaceAccount(ORG, 1003L, PERIOD).getLong("id"));
    }

    @Test
    void mulCurFields() {
        // A disabled EUR config must not appear.
        save("bd_localcurrencyconfig", "number", "EUR", "enable", false, "balance_end", "endlocaleur", "voucher_end", "localeur");
        assertEquals(Collections.singletonMap("USD", "localusd"), BalanceCarryOverUtils.getMulCurVoucherFields(MCT.END));
        // Column names are built from the lower-cased number: USD gives debitusd, creditusd and
        // usd.
        assertEquals(Arrays.asList("debitusd", "creditusd", "usd"), Arrays.asList(BalanceCarryOverUtils.getMulCurDebitAmountColumnField("USD"),
                BalanceCarryOverUtils.getMulCurCreditAmountColumnField("USD"), BalanceCarryOverUtils.getMulCurColumnField("USD")));
    }

    @Test
    void isCarryOverVoucher() {
        assertTrue(BalanceCarryOverUtils.isCarryOverVoucher(saveCarryOverVoucher("C-0002")));
        assertFalse(BalanceCarryOverUtils.isCarryOverVoucher(save("gl_voucher", "sourcetype", "a")));
        // Null is accepted and gives false.
        assertFalse(BalanceCarryOverUtils.isCarryOverVoucher(null));
    }

    @Test
    void logContextsOnlyWhenDebugTraceIsOn() {
        List<String> logged = new ArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) { logged.add(record.getMessage()); }
            public void flush() { }
            public void close() { }
        };
        Logger logger = Logger.getLogger(BalanceCarryOverUtils.class.getName());
        logger.addHandler(handler);
        try {
            BalanceCarryOverUtils.logContextsIfEnable(contexts);
            // Without the fi.debugtrace property, nothing is logged.
            assertEquals(Collections.emptyList(), logged);
            System.setProperty("fi.debugtrace", "true");
            BalanceCarryOverUtils.logContextsIfEnable(contexts);
            assertEquals(1, logged.size());
            // One line whose text has a single "->" separator.
            assertEquals(2, logged.get(0).split("->").length);
            assertTrue(logged.get(0).startsWith("context:{") && logged.get(0).contains("\"accountMasterId\":1001") && logged.get(0).contains(";diffAssist:null"));
        } finally {
            // Property and handler are reset even on failure, so other tests run without them.
            System.clearProperty("fi.debugtrace");
            logger.removeHandler(handler);
        }
    }
}
