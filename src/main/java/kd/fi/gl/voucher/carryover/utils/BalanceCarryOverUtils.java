/*
 * Supports balance carry-over vouchers in the general ledger. It reads end balances into
 * AmountInfo objects keyed by balance id. It keeps gl_carryover_record rows that link each
 * carried-over balance key to a voucher entry: rows are written when a voucher with sourcetype "c"
 * is saved, trimmed when it is re-saved and deleted when it is deleted. Before new carry-over
 * vouchers are generated, existing records are matched back to voucher numbers and entry
 * sequences. It also decides which accounts still need carry-over because a balance lacks an
 * enabled assist value or holds a non-leaf tree value. Periods and replacement account versions
 * are cached per thread through ThreadCache, and account versions also in a local cache map.
 */
package kd.fi.gl.voucher.carryover.utils;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.ext.fi.accountref.AccountVersionReplaceParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.consts.MCT;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.balancecarryover.AssistDifferentMsgContext;
import kd.fi.gl.balancecarryover.BalanceCarryOverContext;
import kd.fi.gl.balancecarryover.BalanceCarryOverParam;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheKeyPrefix;
import kd.fi.gl.cache.LocalCacheHelper;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.finalprocess.info.AmountInfo;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.voucher.VoucherHintBuilder;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.list.UnmodifiableList;

/**
 * 余额结转工具类
 *
 */
public class BalanceCarryOverUtils {

    /**
     * Entity holding one carry-over record per pair of voucher entries, storing the voucher id,
     * the entry id and the balance key (org, book type, account master id, assgrp, currency,
     * measure unit and comassist ids).
     */
    private static final String RECORD_ENTITY = "gl_carryover_record";

    /**
     * Field names on the record entity, also used as filter keys when records are trimmed or
     * deleted.
     */
    private static final String VOUCHER_ID = "voucherid";

    private static final String BALANCE_ID = "balanceid";

    private static final String ENTRY_ID = "voucherentryid";

    private static final Log logger = LogFactory.getLog(BalanceCarryOverUtils.class);

    /**
     * 凭证上的余额结转参数：key
     */
    public static final String CARRY_INFO = "carry_info";

    /**
     * Balance columns read into AmountInfo: endqty becomes qty, endfor becomes oriAmount and
     * endlocal becomes locAmount.
     */
    private static final String[] balFields = {"id", "account", "assgrp", "currency", "measureunit", "endqty", "endfor", "endlocal"};

    /**
     * Account view columns shared by both version loads; startdate orders the versions, and the
     * checkitementry columns feed getAssistFeature and the enaccheck checks.
     */
    private static final String accountField = "number,longnumber,startdate,enddate,id,masterid,dc,checkitementry.asstactitem,checkitementry.asstactitem.flexfield,checkitementry.isdetail,checkitementry.isrequire,checkitementry.enaccheck";

    /**
     * The alias "value" on assgrp.value is what needBalanceCarryOverForAccheck reads as the JSON
     * assist value of a balance row.
     */
    private static final String balanceField = "id,org,booktype,accounttable,account,assgrp,assgrp.value value,currency,measureunit,period,endqty,endfor,endlocal";

    /**
     * Runs only when DebugTrace is enabled. Each context and its assist-difference message are
     * serialized and joined with "->", and a context that fails to serialize is logged as
     * "describe error" so one bad context does not stop the log line.
     */
    public static void logContextsIfEnable(Collection<BalanceCarryOverContext> contexts){
        if (DebugTrace.enable()){
            logger.info(contexts.stream().map(context -> {
                try {
                    return String.format("context:%s;diffAssist:%s", SerializationUtils.toJsonString(context), SerializationUtils.toJsonString(context.getAssistDifferentMsg()));
                } catch (Exception e) {
                    return "describe error";
                }
            }).collect(Collectors.joining("->")));
        }
    }

    /**
     * 输入余额
     * 生成余额ID与该余额金额信息的映射
     */
    public static Map<Long, AmountInfo> batchParseBalance2AmountInfo(Collection<Long> balances) {
        // The selected columns are the fixed balance fields, then comassist1..N, where N is the
        // count of common assist keys, then the end-balance field of each enabled local currency.
        // For example, with 2 keys and one extra currency this gives 8 + 2 + 1 = 11 columns.
        Map<Long, AmountInfo> result = new HashMap<>(64);
        //查询金额、数量等信息
        List<String> selFields = new ArrayList<>(10);
        selFields.addAll(Arrays.asList(balFields));
        //多维度
        int size = ComAssistTable.getMaxCommonAssistKeys().size();
        for (int i = 1; i <= size; i++) {
            selFields.add("comassist" + i);
        }
        //多币别
        UnmodifiableList<LocalCurrencyConfigVO> mulCurConfigVOs = LocalCurrencyConfigService.queryEnableCurrencies();
        for (LocalCurrencyConfigVO mulCurConfigVO : mulCurConfigVOs) {
            selFields.add(mulCurConfigVO.getBalanceField(MCT.END).getMetaId());
        }
        // One query for all ids; a duplicate id in the input yields a single map entry.
        QFilter[] balFilters = new QFilter[]{new QFilter("id", "in", balances)};
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("BalanceCarryOverFormPlugin.genBalance2AmountInfoMap", "gl_balance", String.join(",", selFields), balFilters, "")) {
            while (dataSet.hasNext()) {
                final Row row = dataSet.next();
                // Keys are the 1-based comassist column indexes, so key 2 holds the comassist2
                // value of the row.
                Map<Integer, Long> comAssistIdMap = new HashMap<>(2);
                for (int i = 1; i <= size; i++) {
                    comAssistIdMap.put(i, row.getLong("comassist" + i));
                }
                //多币别
                Map<String, BigDecimal> mulCurAmountMap = new HashMap<>(8);
                for (LocalCurrencyConfigVO mulCurConfigVO : mulCurConfigVOs) {
                    mulCurAmountMap.put(mulCurConfigVO.getNumber(), row.getBigDecimal(mulCurConfigVO.getBalanceField(MCT.END).getMetaId()));
                }

                // Every balance is given dc "1" whatever the sign of its amounts, so callers read
                // direction from the amount values.
                result.put(row.getLong("id"), new AmountInfo.Builder()
                        .accountId(row.getLong("account"))
                        .assgrpId(row.getLong("assgrp"))
                        .currencyId(row.getLong("currency"))
                        .measureUnitId(row.getLong("measureunit"))
                        .qty(row.getBigDecimal("endqty"))
                        .oriAmount(row.getBigDecimal("endfor"))
                        .locAmount(row.getBigDecimal("endlocal"))
                        .dc("1")
                        .comAssistIdMap(comAssistIdMap)
                        .mulCurAmountMap(mulCurAmountMap)
                        .build());
            }
        }
        return result;
    }

    /**
     * 若该余额生成了凭证，则提示
     */
    public static Optional<String> existLog(Collection<BalanceCarryOverContext> contexts) {
        // The multimap maps a voucher number to entry sequences already produced for these
        // contexts; empty means nothing blocks generation, and an empty Optional is returned.
        Multimap<String, Integer> numberSeqsMap = CarryOverService.query(contexts);
        if (numberSeqsMap.isEmpty()) {
            return Optional.empty();
        }
        StringBuilder detailTip = new StringBuilder();
        // One line per voucher number, listing its entry sequences comma-joined; because
        // HashMultimap holds sets, the sequences are unique but not sorted.
        numberSeqsMap.asMap().forEach((num, seqs) -> detailTip.append(String.format(ResManager.loadKDString("凭证号：%1$s，分录行号：%2$s。", "BalanceCarryOverUtils_1",
                "fi-gl-common", new Object[0]), num, seqs.stream().map(String::valueOf).collect(Collectors.joining(","))))
                .append(System.lineSeparator()));
        return Optional.of(String.format("%s%s%s", ResManager.loadKDString("存在余额结转已生成凭证，请先删除对应的凭证或删除对应分录后重新提交，再生成该结转凭证。", "BalanceCarryOverUtils_0",
                "fi-gl-common", new Object[0]), System.lineSeparator(), detailTip));
    }

    /**
     * Only vouchers with sourcetype "c" are handled. When the option carries CARRY_INFO (a JSON
     * list of contexts), new records are created, which needs the entries to already hold primary
     * keys; otherwise the voucher is treated as re-saved and records of entries it no longer has
     * are removed.
     */
    public static void writeLog(DynamicObject[] dataEntities, OperateOption option) {
        Arrays.stream(dataEntities).filter(dyn -> "c".equals(dyn.getString("sourcetype"))).forEach(voucherDyn -> {
            if (option.containsVariable(BalanceCarryOverUtils.CARRY_INFO)) {
                CarryOverService.save(voucherDyn, option.getVariableValue(BalanceCarryOverUtils.CARRY_INFO));
            } else {
                CarryOverService.update(voucherDyn);
            }
        });
    }

    /**
     * Collects primary keys of carry-over vouchers and skips the delete call entirely when there
     * are none.
     */
    public static void removeLog(DynamicObject[] dataEntities) {
        Set<Object> voucherIds = Arrays.stream(dataEntities).filter(dyn -> "c".equals(dyn.getString("sourcetype"))).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        if (!voucherIds.isEmpty()) {
            CarryOverService.delete(voucherIds);
        }
    }

    /**
     * Two cache levels share one version key: the thread cache answers repeat calls inside a
     * request, and it falls back to the local replacement map. The result can be null, which query
     * treats as having no current version.
     */
    public static DynamicObject getReplaceAccount(Long orgId, Long masterId, Long periodId) {
        String key = AccountRefUtils.getVersonKey(orgId, masterId, periodId);
        return  (DynamicObject) ThreadCache.get(key, () -> getReplaceAccountFromLocalCache(orgId, masterId, periodId));
    }

    /**
     * Looks up the account version in the shared replacement map, computing it once per key
     * through AccountRefUtils.getCurAccount with the cached period object.
     */
    private static DynamicObject getReplaceAccountFromLocalCache(Long orgId, Long masterId, Long periodId){
        String key = AccountRefUtils.getVersonKey(orgId, masterId, periodId);
        // 科目替换缓存
        Map<String, DynamicObject> accountReplaceMap = (Map<String, DynamicObject>) LocalCacheHelper.get(CacheKey.getCacheKey(CacheKeyPrefix.GL_ACCOUNT_REPLACE), Map.class);
        if (accountReplaceMap == null) {
            accountReplaceMap = new ConcurrentHashMap<>(16);
            LocalCacheHelper.put(CacheKey.getCacheKey(CacheKeyPrefix.GL_ACCOUNT_REPLACE), accountReplaceMap);
        }
        return accountReplaceMap.computeIfAbsent(key, ignore -> AccountRefUtils.getCurAccount(new AccountVersionReplaceParam(orgId, masterId, 0L, 0L, null,
                getPeriodDyn(periodId), 0L, null ,0L)));
    }

    /**
     * Reads enddate from the thread-cached period, so repeated calls for one period load it only
     * once.
     */
    public static Date getEndDate(Long periodId) {
        return getPeriodDyn(periodId).getDate("enddate");
    }

    /**
     * The period id itself is the thread-cache key, and the period is loaded from the business
     * data cache on the first miss.
     */
    public static DynamicObject getPeriodDyn(Long periodId){
        return (DynamicObject) ThreadCache.get(periodId, ()-> BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period"));
    }

    /**
     * 余额结转记录服务类
     */
    private static class CarryOverService {

        /**
         * 保存
         */
        public static void save(DynamicObject voucherDyn, String variableValue) {
            // The contexts come from the CARRY_INFO JSON in the order they produced entry pairs.
            // Entries are saved in batches of 3000, so 7000 entries give batches of 3000, 3000 and
            // 1000; the context index comes from seq, not from position in a batch, so batching
            // does not shift the mapping.
            long voucherId = voucherDyn.getLong("id");
            List<BalanceCarryOverContext> contexts = SerializationUtils.fromJsonStringToList(variableValue, BalanceCarryOverContext.class);
            //分录分批保存，每批3000条
            Lists.partition(voucherDyn.getDynamicObjectCollection("entries"), 3000)
                    .forEach(dynList -> batchSave(voucherId, dynList, contexts));
        }

        private static void batchSave(long voucherId, List<DynamicObject> dynList, List<BalanceCarryOverContext> contexts) {
            List<DynamicObject> toSaveDyns = new ArrayList<>(dynList.size());
            // Metadata is fetched once per batch and used to create every record instance.
            MainEntityType entityType = (MainEntityType) EntityMetadataCache.getDataEntityType(BalanceCarryOverUtils.RECORD_ENTITY);
            for (DynamicObject entryDyn : dynList) {
                int seq = entryDyn.getInt("seq");
                //每两行分录对应一个结转上下文（下标 seq/2），只处理奇数行
                if (seq % 2 == 0) {
                    continue;
                }
                DynamicObject instance = (DynamicObject) entityType.createInstance();
                BalanceCarryOverContext context = contexts.get(seq / 2);
                instance.set(BalanceCarryOverUtils.VOUCHER_ID, voucherId);
                instance.set(BalanceCarryOverUtils.ENTRY_ID, entryDyn.getPkValue());
                instance.set("org", context.getOrgId());
                instance.set("booktype", context.getBookTypeId());
                // The account master id is stored, not the version id; queryExistedEntries matches
                // faccountid against master ids for this reason.
                instance.set("account", context.getAccountMasterId());
                instance.set("assgrp", context.getAssgrpId());
                instance.set("currency", context.getCurrencyId());
                instance.set("measureunit", context.getMeasureunit());
                //多维度
                List<Long> comassistIds = context.getComassistIds();
                // Only comassist1 up to the size of the context's list are set; any further
                // comassist properties keep their defaults.
                for (int i = 1; i <= comassistIds.size(); i++) {
                    instance.set("comassist" + i, comassistIds.get(i - 1));
                }
                toSaveDyns.add(instance);
            }
            // One save per batch; a batch can be empty when it held only even-seq entries.
            SaveServiceHelper.save(toSaveDyns.toArray(new DynamicObject[0]));
        }

        /**
         * 更新，在凭证修改保存时将被删除的分录对应的余额结转记录行删除
         */
        public static void update(DynamicObject voucherDyn) {
            // Removes this voucher's records whose entry id is no longer among the current
            // entries, so deleted entry pairs stop blocking a new carry-over.
            Object voucherId = voucherDyn.getPkValue();
            Set<Object> entryIds = voucherDyn.getDynamicObjectCollection("entries").stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
            QFBuilder qfBuilder = new QFBuilder(BalanceCarryOverUtils.VOUCHER_ID, "=", voucherId)
                    .add(BalanceCarryOverUtils.ENTRY_ID, "not in", entryIds);
            DeleteServiceHelper.delete(BalanceCarryOverUtils.RECORD_ENTITY, qfBuilder.toArray());
        }

        /**
         * 删除，凭证删除或撤销时调用
         */
        public static void delete(Collection<Object> voucherIds) {
            // Removes every record of the given vouchers in one delete.
            DeleteServiceHelper.delete(BalanceCarryOverUtils.RECORD_ENTITY, new QFilter[]{new QFilter(BalanceCarryOverUtils.VOUCHER_ID, "in", voucherIds)});
        }

        /**
         * 查询，
         * 查询已经生成的结转凭证分录，
         * 仅查询科目在版本替换后未发生核算项变化的分录
         */
        public static Multimap<String, Integer> query(Collection<BalanceCarryOverContext> contexts) {
            // Finds the record rows matching the contexts' full balance keys. It resolves each
            // account master's current version and the assist fields reported as changed, then
            // reads the real voucher entries. An entry is dropped only when its account version
            // and the current version differ by more than one assist change.
            Multimap<String, Integer> result = HashMultimap.create();
            // With no matching record rows, nothing else is queried and the empty result means no
            // blocking voucher.
            List<VoucherEntry> existedVoucherEntrys = queryExistedEntries(contexts);
            if (existedVoucherEntrys.isEmpty()){
                return result;
            }

            //收集参数
            Set<Long> voucherIds = CollectionUtils.collect(existedVoucherEntrys, voucherEntry -> voucherEntry.voucherId, new HashSet<>(4));
            Set<Long> entryIds = CollectionUtils.collect(existedVoucherEntrys, voucherEntry -> voucherEntry.voucherEntryId, new HashSet<>(4));

            // Org, search period and account table come from the first context, so all contexts
            // are expected to share them; an empty collection fails here or in
            // queryExistedEntries.
            BalanceCarryOverContext sampleContext = contexts.iterator().next();
            long orgId = sampleContext.getOrgId();
            long searchPeriodId = sampleContext.getSearchPeriodId();
            //最新版本 query 参数
            Set<Long> accountMasterIds = BDUtil.extractToSet(contexts, BalanceCarryOverContext::getAccountMasterId);
            Map<Long, Long> masterId2VersionAccountId = new HashMap<>(accountMasterIds.size());
            // Masters without a current version get no entry and their voucher entries are never
            // filtered out.
            for (Long masterId : accountMasterIds) {
                DynamicObject account = getReplaceAccount(orgId, masterId, searchPeriodId);
                if (account != null) {
                    masterId2VersionAccountId.put(masterId, account.getLong("id"));
                }
            }

            //科目核算项变化，键值： 科目ID
            Map<Long, Set<String>> masterId2DiffFlexFields = new HashMap<>(accountMasterIds.size());
            // Builds, per account master, the union of assist flex fields that were added as
            // must-input, deleted, or gained tree leaves; contexts without a diff message add
            // nothing.
            for (BalanceCarryOverContext context : contexts) {
                AssistDifferentMsgContext diffMsg = context.getAssistDifferentMsg();
                if (diffMsg == null){
                    continue;
                }
                Set<String> diffFlexFields = masterId2DiffFlexFields.computeIfAbsent(context.getAccountMasterId(), k -> new HashSet<>(4));
                if (diffMsg.getAddMustInputAssists() != null) {
                    diffFlexFields.addAll(diffMsg.getAddMustInputAssists());
                }
                if (diffMsg.getDeleteAssists() != null) {
                    diffFlexFields.addAll(diffMsg.getDeleteAssists());
                }
                if (diffMsg.getTreeBaseAddLeaf() != null) {
                    diffFlexFields.addAll(diffMsg.getTreeBaseAddLeaf());
                }
            }
            // Versions are loaded only for masters that have a diff message, because only they can
            // be filtered below.
            Map<Long, List<DynamicObject>> masterId2Versions = loadAllVersionAccounts(orgId, sampleContext.getAccountTableId(), masterId2DiffFlexFields.keySet());

            //分录 id 与 VoucherEntry 映射
            Map<Long, VoucherEntry> entryId2VoucherEntry = new HashMap<>(existedVoucherEntrys.size());
            for (VoucherEntry voucherEntry : existedVoucherEntrys) {
                entryId2VoucherEntry.put(voucherEntry.voucherEntryId, voucherEntry);
            }

            // The sharding hint on voucher ids lets the voucher query route by those vouchers,
            // while rows are fetched by entry id and ordered by billno and seq.
            try (ShardingHintContext ignore = VoucherHintBuilder.buildPKHint(voucherIds);
                 DataSet existedDataSet = VoucherQueryUtils.queryDataSet(
                         "billno, entries.seq, entries.id entryid, entries.account accountid",
                         new QFBuilder("entries.id", "in", entryIds).toArray(),
                         "billno, entries.seq asc", -1)) {
                for (Row row : existedDataSet) {
                    VoucherEntry voucherEntry = entryId2VoucherEntry.get(row.getLong("entryid"));
                    if (voucherEntry != null) {
                        Long curVersionAccountId = masterId2VersionAccountId.get(voucherEntry.accountMasterId);
                        Set<String> diffFlexFields = masterId2DiffFlexFields.get(voucherEntry.accountMasterId);
                        // The entry is skipped only when all three hold: a current version exists,
                        // changed fields were reported, and the versions differ by more than one
                        // assist change.
                        if (curVersionAccountId != null && CollectionUtils.isNotEmpty(diffFlexFields)
                                && countAssistChangesBetweenVersions(masterId2Versions.get(voucherEntry.accountMasterId),
                                row.getLong("accountid"), curVersionAccountId) > 1) {
                            continue;
                        }
                    }
                    // Each record stands for an entry pair, so both seq and seq+1 are reported; a
                    // record on seq 5 reports 5 and 6.
                    result.put(row.getString("billno"), row.getInteger("entries.seq"));
                    result.put(row.getString("billno"), row.getInteger("entries.seq") + 1);
                }
            }
            return result;
        }

        /**
         * An empty master set returns an empty map without a query. Otherwise every version of the
         * masters in the account table is loaded, grouped by masterid and sorted by startdate, so
         * list order equals version order, which countAssistChangesBetweenVersions relies on.
         */
        private static Map<Long, List<DynamicObject>> loadAllVersionAccounts(long orgId, long accountTableId, Set<Long> accountMasterIds) {
            if (accountMasterIds.isEmpty()){
                return Collections.emptyMap();
            }
            List<QFilter> acctDataFilters = new ArrayList<>(2);
            acctDataFilters.add(new QFilter("masterid", "in", accountMasterIds));
            List<QFilter> accountFilters = new ArrayList<>(2);
            accountFilters.add(AccountUtils.getAccountDataFilter(orgId, accountTableId, acctDataFilters));
            //过滤科目表
            accountFilters.add(new QFilter("accounttable", "=", accountTableId));
            //查询相关会计科目数据
            Map<Object, DynamicObject> accountDynsMap = BusinessDataServiceHelper.loadFromCache("bd_accountview", accountField, accountFilters.toArray(new QFilter[0]));
            Map<Long, List<DynamicObject>> masterId2Versions = accountDynsMap.values().stream()
                    .collect(Collectors.groupingBy(account -> account.getLong("masterid")));
            for (List<DynamicObject> versions : masterId2Versions.values()) {
                versions.sort(Comparator.comparing(account -> account.getDate("startdate")));
            }
            return masterId2Versions;
        }

        /**
         * 统计两个科目版本之间的核算项变化（变动细节不限）次数
         *
         * @param versions      某主科目所有版本（按版本先后顺序排列）
         * @param entryAccountId    精确到版本ID的会计科目id
         * @param curAccountId    精确到版本ID的会计科目id
         * @return 变化次数
         */
        private static int countAssistChangesBetweenVersions(List<DynamicObject> versions, Long entryAccountId, Long curAccountId) {
            // Returns 0 when versions are missing, an id is null, or the entry already uses the
            // current version.
            if (CollectionUtils.isEmpty(versions) || curAccountId == null || entryAccountId == null || curAccountId.equals(entryAccountId)) {
                return 0;
            }
            int entryIndex = -1, curIndex = -1;
            for (int i = 0; i < versions.size(); i++) {
                long versionAccountId = versions.get(i).getLong("id");
                if (versionAccountId == entryAccountId.longValue()) {
                    entryIndex = i;
                }
                if (versionAccountId == curAccountId.longValue()) {
                    curIndex = i;
                }
            }
            //分录科目版本应早于当前版本
            if (entryIndex < 0 || curIndex < 0 || entryIndex >= curIndex) {
                return 0;
            }
            int changeCount = 0;
            Map<String, String> preAssistFeature = getAssistFeature(versions.get(entryIndex));
            //从原来的版本之后开始统计变化次数，次数大于1的视为核算项发生变化
            for (int i = entryIndex + 1; i <= curIndex; i++) {
                Map<String, String> curAssistFeature = getAssistFeature(versions.get(i));
                if (!preAssistFeature.equals(curAssistFeature)) {
                    changeCount++;
                }
                preAssistFeature = curAssistFeature;
            }
            return changeCount;
        }

        //核算项特征：是否必录_是否明细
        private static Map<String, String> getAssistFeature(DynamicObject account) {
            // Maps each flex field to "isrequire_isdetail", for example "true_false". Map equality
            // ignores row order, and a change only in enaccheck does not change the feature.
            DynamicObjectCollection assistEntries = account.getDynamicObjectCollection("checkitementry");
            Map<String, String> assistFeature = new HashMap<>(assistEntries.size());
            for (DynamicObject assistRow : assistEntries) {
                String flexfield = assistRow.getDynamicObject("asstactitem").getString("flexfield");
                assistFeature.put(flexfield, assistRow.getBoolean("isrequire") + "_" + assistRow.getBoolean("isdetail"));
            }
            return assistFeature;
        }

        /**
         * 根据 contexts 查询已生成的结转凭证的分录信息
         */
        private static List<VoucherEntry> queryExistedEntries(Collection<BalanceCarryOverContext> contexts) {
            // Reads record rows by SQL for the first context's org and book type and the contexts'
            // account master ids. The DataSet filter then keeps only rows whose full key tuple is
            // in the list that BalanceCarryOverContextCollector builds from the contexts.
            Set<Long> accountMasterIds = BDUtil.extractToSet(contexts, BalanceCarryOverContext::getAccountMasterId);
            BalanceCarryOverContext sampleContext = contexts.iterator().next();
            long orgId = sampleContext.getOrgId();
            long bookTypeId = sampleContext.getBookTypeId();

            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("SELECT forgid,fbooktypeid,faccountid,fassgrpid,fcurrencyid,fmeasureunitid,fvoucherid,fvoucherentryid", new Object[0]);
            // The comassist columns are appended so the selected columns line up with the tuple
            // built by getUniquePart.
            String commonFields = BalanceCarryOverUtils.getCommonFields();
            // The fragment is blank when there are no common assist keys, and only the fixed key
            // columns are selected.
            if (org.apache.commons.lang3.StringUtils.isNotBlank(commonFields)) {
                sqlBuilder.append(commonFields, new Object[0]);
            }
            sqlBuilder.append(" FROM T_GL_CARRYOVER_RECORD ", new Object[0])
                    .append("WHERE forgid = ? and fbooktypeid = ? ", orgId, bookTypeId)
                    .appendIn("AND faccountid ", accountMasterIds.toArray());

            // Sized for one record per two contexts; the list grows if more rows match.
            List<VoucherEntry> result = new ArrayList<>(contexts.size() / 2);
            try (DataSet dataSet = DB.queryDataSet("BalanceCarryOverUtils.queryExistedEntries", DBRoute.of("fi"), sqlBuilder)
                    .filter(BalanceCarryOverUtils.getUniquePart() + contexts.stream().collect(new BalanceCarryOverContextCollector()))) {
                for (Row row : dataSet) {
                    result.add(new VoucherEntry(row.getLong("fvoucherid"), row.getLong("fvoucherentryid"), row.getLong("faccountid")));
                }
            }
            return result;
        }

        /**
         * One matched record row: its voucher, its entry and the account master id saved in
         * faccountid.
         */
        private static class VoucherEntry {

            private long voucherId;

            private long voucherEntryId;

            private long accountMasterId;

            public VoucherEntry(long voucherId, long voucherEntryId, long accountMasterId) {
                this.voucherId = voucherId;
                this.voucherEntryId = voucherEntryId;
                this.accountMasterId = accountMasterId;
            }

        }
    }

    /**
     * 需要科目核算项
     * 并且维度为空
     * 或者有多个核算项
     * 并且其中一个核算项明细为空
     */
    public static List<Long> needBalanceCarryOverForAccheck(BalanceCarryOverParam param, Set<Long> accountMIds){
        // Marks an account master for carry-over when one of its non-zero balances is missing a
        // value for an enabled assist item, or holds a non-leaf value for a detail tree assist
        // item. The account versions are those valid at the period end date, and only leaf
        // accounts are loaded.
        Set<Long> needBalanceCarryOverAccountMIds = new HashSet<>(8);
        //维度
        Map<Long, Map<String, Object>> assgrpId2Value = new HashMap<>(16);
        //核算项属性值（科目主表）
        Map<String, List<Long>> flexfield2ValueIds = new HashMap<>(16);
        List<QFilter> accountFilters = new ArrayList<>(12);
        Date endDate = getEndDate(param.getPeriod());
        List<QFilter> acctDataFilters = new ArrayList<>(8);
        acctDataFilters.add(new QFilter("masterid", "in", accountMIds));
        accountFilters.add(AccountUtils.getAccountDataFilter(param.getOrg(), param.getAccountTable(), acctDataFilters));
        //过滤科目表
        accountFilters.add(new QFilter("accounttable", "=", param.getAccountTable()));
        //取期间结束日有效的科目版本
        accountFilters.add(new QFilter("startdate", "<=", endDate));
        accountFilters.add(new QFilter("enddate", ">", endDate));
        //仅末级
        accountFilters.add(new QFilter("isleaf", "=", Boolean.TRUE));
        //查询相关会计科目数据
        Map<Object, DynamicObject> accountDynsMap = BusinessDataServiceHelper.loadFromCache("bd_accountview", accountField, accountFilters.toArray(new QFilter[0]));
        // Keyed by master id; if two versions of one master are returned, the later one in
        // iteration wins.
        Map<Long, DynamicObject> accountMIdDynsMap = accountDynsMap.values().stream().collect(Collectors.toMap(x -> x.getLong("masterid"), x -> x, (oldVal, newVal) -> newVal));
        Set<String> flexfields = BalanceCarryOverUtils.getAccheckFlexFields(accountDynsMap.values());
        Map<String, String> flexfield2entryId = BalanceCarryOverUtils.flexFieldToEntryId(flexfields);
        //树形结构数据，科目辅助项有可能勾选上级形态
        List<String> treeAssists = getTreeAssists(flexfield2entryId);
        List<QFilter> balanceFilters = new ArrayList<>(10);
        balanceFilters.add(new QFilter("org", "=", param.getOrg()));
        balanceFilters.add(new QFilter("booktype", "=", param.getBookType()));
        balanceFilters.add(new QFilter("accounttable", "=", param.getAccountTable()));
        balanceFilters.add(new QFilter("account", "in", accountMIds));
        balanceFilters.add(new QFilter("period", "<=", param.getPeriod()));
        // The end period must be among the ids PeriodUtil.getAvailableEndPeriodIds returns for ">"
        // and the given period and org.
        balanceFilters.add(new QFilter("endperiod", "in", PeriodUtil.getAvailableEndPeriodIds(">", param.getPeriod(), param.getOrg())));
        //期末余额不为零
        balanceFilters.add(new QFilter("endfor", "!=", BigDecimal.ZERO).or("endlocal", "!=", BigDecimal.ZERO));
        try (DataSet balance = QueryServiceHelper.queryDataSet("BalanceCarryOverUtils_needBalanceCarryOverForAccheck",
                    "gl_balance", balanceField, balanceFilters.toArray(new QFilter[0]), "account")) {
            for (Row row : balance) {
                Long accountMId = row.getLong("account");
                // Once an account is marked, its remaining balance rows need no checks.
                if(needBalanceCarryOverAccountMIds.contains(accountMId)){
                    continue;
                }
                long assgrpId = row.getLong("assgrp");
                String assgrpValue = row.getString("value");
                // Parses the assgrp JSON once per assgrp id through the shared map; a blank value
                // gives null.
                Map<String, Object> assgrpValueMap = getAssgrpValueMap(assgrpId, assgrpValue, assgrpId2Value);
                DynamicObject account = accountMIdDynsMap.get(accountMId);
                // No leaf version valid at the period end date: no assist items to check.
                if(account == null){
                    continue;
                }
                DynamicObjectCollection assistEntries = account.getDynamicObjectCollection("checkitementry");
                for (DynamicObject assistRow : assistEntries) {
                    boolean enAccheck = assistRow.getBoolean("enaccheck");
                    if(!enAccheck){
                        continue;
                    }
                    String flexfield = assistRow.getDynamicObject("asstactitem").getString("flexfield");
                    // For a tree assist flagged isdetail, the stored value id is collected under
                    // the key "flexfield_accountMasterId" and checked for non-leaf status after
                    // the loop.
                    if(assgrpValueMap != null && treeAssists.contains(flexfield) && assistRow.getBoolean("isdetail")){
                        Object value = assgrpValueMap.get(flexfield);
                        if(value != null){
                            long valueId = Long.parseLong(value.toString());
                            List<Long> valueIds = flexfield2ValueIds.computeIfAbsent(getKey(flexfield, accountMId), k -> new ArrayList<>(16));
                            valueIds.add(valueId);
                        }
                    }
                    // A missing assgrp or a missing value for an enabled item marks the account.
                    // For example, with items A and B enabled and a value of {"A":"12"}, B is
                    // missing, so the account is marked.
                    if((assgrpValueMap == null) || (assgrpValueMap.get(flexfield) == null)){
                        needBalanceCarryOverAccountMIds.add(accountMId);
                    }
                }
            }
        }

        //树形核算项的值不是末级时，也需要结转
        for (Map.Entry<String, List<Long>> entry : flexfield2ValueIds.entrySet()) {
            // Splits the getKey key back into flex field and account master id.
            String[] flexfield2AccountMId = entry.getKey().split("_");
            String flexfield = flexfield2AccountMId[0];
            Long accountMId = Long.valueOf(flexfield2AccountMId[1]);
            if(needBalanceCarryOverAccountMIds.contains(accountMId)){
                continue;
            }
            List<Long> leafValues = entry.getValue();
            String entryId = flexfield2entryId.get(flexfield);
            QFilter parentFilter = new QFilter("isleaf", "=", false);
            boolean exists = false;
            // Strips the 8-character "bos_org+" prefix, and the rest (the org function added in
            // flexFieldToEntryId) is passed as the org structure view id.
            if(entryId.startsWith("bos_org+")){
                String view = entryId.substring(8);
                exists = exitOrgParentData(Long.parseLong(view), leafValues);
            } else if ("bos_adminorg".equals(entryId)){
                exists = exitOrgParentData(1L, leafValues);
            } else {
                QFilter idF = new QFilter("id", "in", leafValues);
                // Other tree entities are checked directly for any of the ids with isleaf false.
                exists = QueryServiceHelper.exists(entryId, new QFilter[]{idF, parentFilter});
            }
            // One non-leaf value among the collected ids is enough to mark the account.
            if(exists){
                needBalanceCarryOverAccountMIds.add(accountMId);
            }
        }


        return new ArrayList<>(needBalanceCarryOverAccountMIds);
    }


    /**
     * 获取树形核算项
     */
    public static List<String> getTreeAssists(Map<String, String> flexfield2entryId){
        // Org-based sources, bos_adminorg and bd_admindivision always count as tree assists. Any
        // other entity counts only when it has a parent field and an isleaf field whose alias is
        // not blank. Flex fields with no source entity are skipped.
        List<String> treeAssists = new ArrayList<>(4);
        for (Map.Entry<String, String> entry : flexfield2entryId.entrySet()) {
            String propName = entry.getKey();
            String entityId = entry.getValue();
            if(entityId == null){
                continue;
            }
            if(entityId.startsWith("bos_org+") || "bos_adminorg".equals(entityId) || "bd_admindivision".equals(entityId)){
                treeAssists.add(propName);
                continue;
            }
            Map<String, IDataEntityProperty> fields = EntityMetadataCache.getDataEntityType(entityId).getFields();
            IDataEntityProperty parent = fields.get("parent");
            IDataEntityProperty isleaf = fields.get("isleaf");
            if(parent != null && isleaf != null && StringUtils.isNotBlank(isleaf.getAlias())){
                treeAssists.add(propName);
            }
        }
        return treeAssists;
    }


    /**
     * Returns the union of flex fields of enabled check items over all given accounts; disabled
     * items are ignored.
     */
    public static Set<String> getAccheckFlexFields(Collection<DynamicObject> accountDyns) {
        Set<String> flexfields = new HashSet<>(8);
        accountDyns.forEach(account -> {
            DynamicObjectCollection assistEntries = account.getDynamicObjectCollection("checkitementry");
            for (DynamicObject assistRow : assistEntries) {
                boolean enAccheck = assistRow.getBoolean("enaccheck");
                if(!enAccheck){
                    continue;
                }
                String flexfield = assistRow.getDynamicObject("asstactitem").getString("flexfield");
                flexfields.add(flexfield);
            }
        });

        return flexfields;
    }

    /**
     * 核算项属性值转换
     */
    public static Map<String, String> flexFieldToEntryId(Set<String> flexfields){
        // Maps each flex field to the entity its values come from. Value type "1" uses
        // valuesource, and bos_org gets "+orgfunc" appended, or "+15" when orgfunc is 0 (for
        // example "bos_org+15"). Value type "2" maps to bos_assistantdata_detail, and other types
        // get no entry.
        Map<String, String> flexfield2entryId = new HashMap<>(4);
        try(DataSet ds = QueryServiceHelper.queryDataSet("BalanceCarryOverUtils_queryEntity", "bd_asstacttype",
                "name,valuesource,valuetype,flexfield,orgfunc", new QFilter[]{new QFilter("flexfield", "in", flexfields)}, null)){
            for (Row row : ds) {
                String valType = row.getString("valuetype");
                switch (valType){
                    case "1":
                        String valueSource = row.getString("valuesource");
                        if("bos_org".equals(valueSource)){
                            String func = "15";
                            StringBuilder baseType = new StringBuilder(valueSource);
                            long orgfunc = row.getLong("orgfunc");
                            if(orgfunc != 0){
                                func = String.valueOf(orgfunc);
                            }
                            baseType.append("+").append(func);
                            valueSource = baseType.toString();
                        }
                        flexfield2entryId.put(row.getString("flexfield"), valueSource);
                        break;
                    case "2":
                        flexfield2entryId.put(row.getString("flexfield"), "bos_assistantdata_detail");
                        break;
                }
            }
        }
        return flexfield2entryId;
    }

    /**
     * True when any of the given org ids is a non-leaf node in the org structure of that view.
     */
    public static boolean exitOrgParentData(long viewId, List<Long> leafValues){
        QFilter viewFilter = new QFilter("view", "=", viewId);
        QFilter orgFilter = new QFilter("org", "in", leafValues);
        QFilter parentFilter = new QFilter("isleaf", "=", false);
        return QueryServiceHelper.exists("bos_org_structure", new QFilter[]{viewFilter, parentFilter, orgFilter});
    }

    /**
     * Key format "flexfield_accountMasterId", split on "_" by needBalanceCarryOverForAccheck.
     */
    private static String getKey(String flexfield, Long accountMId){
        return flexfield + "_" + accountMId;
    }

    /**
     * 根据维度id查询维度的核算项字段信息
     */
    public static Map<String, Object> getAssgrpValueMap(long assgrpId, String assgrpValue, Map<Long, Map<String, Object>> assgrpId2Value) {
        // Parsed maps are cached per assgrp id in the caller's map. A blank value returns null
        // without caching, and a parse failure throws KDBizException naming the id and the raw
        // text.
        Map<String, Object> assgrpValueMap = assgrpId2Value.get(assgrpId);
        if (assgrpValueMap != null) {
            return assgrpValueMap;
        }
        if (assgrpValue == null || assgrpValue.trim().equals("")) {
            return null;
        }

        try {
            assgrpValueMap = JSONUtils.cast(assgrpValue, Map.class);
        } catch (IOException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("维度解析异常：assgrp:%1$sassval:%2$s。",
                    "BalanceCarryOverQueryRpt_14", "fi-gl-report", new Object[0]), assgrpId, assgrpValue));
        }

        assgrpId2Value.put(assgrpId, assgrpValueMap);

        return assgrpValueMap;
    }

     /**
     * 查询不是末级的值
     */
    public static List<Long> getUnleafeValue(String flexfield, List<Long> leafValues, Map<String, String> flexfield2entryId){
        // Uses the same source-entity branching as needBalanceCarryOverForAccheck, but returns the
        // non-leaf ids instead of a yes/no answer.
        List<Long> unLeafValues = new ArrayList<>(leafValues.size());
        String entryId = flexfield2entryId.get(flexfield);
        QFilter parentFilter = new QFilter("isleaf", "=", false);
        if(entryId.startsWith("bos_org+")){
            String view = entryId.substring(8);
            unLeafValues = queryOrgParentData(Long.parseLong(view), leafValues);
        } else if("bos_adminorg".equals(entryId)){
            unLeafValues = queryOrgParentData(1L , leafValues);
        } else {
            QFilter idF = new QFilter("id", "in", leafValues);
            try(DataSet ds = QueryServiceHelper.queryDataSet("ReciprocalInitUtils_getUnleafeValue", entryId, "id", new QFilter[]{idF, parentFilter}, null)){
               for (Row row : ds) {
                    unLeafValues.add(row.getLong("id"));
               }
            }
        }
        return unLeafValues;
    }


    /**
     * 查询有下级数据的
     */
    public static List<Long> queryOrgParentData(Long viewId, List<Long> leafValues){
       // Returns the org ids among those given that are non-leaf in the structure of the view.
       List<Long> unLeafValues = new ArrayList<>(16);
        QFilter parentFilter = new QFilter("isleaf", "=", false);
        try(DataSet ds = QueryServiceHelper.queryDataSet("BalanceCarryOverUtils_queryOrgParentData", "bos_org_structure",
                "org", new QFilter[]{new QFilter("view", "=", viewId), parentFilter, new QFilter("org", "in", leafValues)}, null)){
            for (Row row : ds) {
                unLeafValues.add(row.getLong("org"));
            }
        }
        return unLeafValues;
    }

    /**
     * Builds the left side of a tuple IN filter, for example with 2 common keys
     * "(forgid,fbooktypeid,faccountid,fassgrpid,fcurrencyid,fmeasureunitid,fcomassist1id,fcomassist2id)
     * IN "; the values appended after it must follow this column order.
     */
    private static String getUniquePart() {
        StringBuilder sql = new StringBuilder();
        sql.append("(forgid,fbooktypeid,faccountid,fassgrpid,fcurrencyid,fmeasureunitid");
        sql.append(getCommonFields());
        sql.append(") IN ");
        return sql.toString();
    }

    /**
     * Each fragment starts with a comma so it can follow a column list directly; with no common
     * assist keys the result is empty.
     */
    private static String getCommonFields() {
        int size = ComAssistTable.getMaxCommonAssistKeys().size();
        StringBuilder sql = new StringBuilder();
        for (int i = 1; i <= size; i++) {
            sql.append(",fcomassist" + i + "id");
        }
        return sql.toString();
    }

    public static boolean isCarryOverVoucher(DynamicObject voucherDyn) {
        // Null-safe form of the sourcetype "c" test that writeLog and removeLog apply.
        return voucherDyn != null && "c".equals(voucherDyn.getString("sourcetype"));
    }

    /**
     * 多币别借方金额列字段
     */
    public static String getMulCurDebitAmountColumnField(String mulCurKey) {
        // For example, key "ABC" gives "debitabc".
        return "debit" + mulCurKey.toLowerCase();
    }

    /**
     * 多币别贷方金额列字段
     */
    public static String getMulCurCreditAmountColumnField(String mulCurKey) {
        // For example, key "ABC" gives "creditabc".
        return "credit" + mulCurKey.toLowerCase();
    }

    /**
     * 多币别列字段
     */
    public static String getMulCurColumnField(String mulCurKey) {
        return mulCurKey.toLowerCase();
    }

    /**
     * 获取多币别凭证字段映射
     */
    public static Map<String, String> getMulCurVoucherFields(MCT mulCurType) {
        // Maps each enabled currency's number to the metadata id of its voucher field for the
        // given MCT type.
        Map<String, String> fieldMap = new HashMap<>();
        UnmodifiableList<LocalCurrencyConfigVO> localCurrencyConfigVOs = LocalCurrencyConfigService.queryEnableCurrencies();
        for (LocalCurrencyConfigVO localCurrencyConfigVO : localCurrencyConfigVOs) {
            fieldMap.put(localCurrencyConfigVO.getNumber(), localCurrencyConfigVO.getVoucherField(mulCurType).getMetaId());
        }
        return fieldMap;
    }

}
