/*
 * Describes one carried-over balance: its identifying key, the account table and period used to
 * look it up, and any assist differences between account versions. The key fields orgId through
 * measureunit, plus comassistIds, are what BalanceCarryOverContextCollector turns into one tuple,
 * in that order. accountTableId and searchPeriodId are not part of that tuple. Primitive ids
 * default to 0 when unset, so a context that never sets a measure unit matches records saved with
 * measure unit 0.
 */
package kd.fi.gl.balancecarryover;

import java.util.ArrayList;
import java.util.List;

/**
 * 余额结转上下文：一条余额的完整键（组织、账簿类型、科目主表、维度、币别、计量单位、多维度），
 * 结转所用的科目表、查询期间，以及科目版本间的核算项差异。以 JSON 列表存于凭证的 CARRY_INFO 参数。
 */
public class BalanceCarryOverContext {

    private long orgId;

    private long bookTypeId;

    private long accountTableId;

    private long searchPeriodId;

    private long accountMasterId;

    /**
     * Id of a gl_assgrp row, whose value in the example ledger is a JSON map from flex field to
     * assist value.
     */
    private long assgrpId;

    private long currencyId;

    private long measureunit;

    /**
     * Common assist ids in column order. The list starts empty so readers can always take its
     * size, and a shorter list is padded with 0 when it is matched.
     */
    private List<Long> comassistIds = new ArrayList<>();

    /**
     * Null until set. The existLog test sets it to leave out entries on an older account version.
     */
    private AssistDifferentMsgContext assistDifferentMsg;

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public long getSearchPeriodId() {
        return searchPeriodId;
    }

    public void setSearchPeriodId(long searchPeriodId) {
        this.searchPeriodId = searchPeriodId;
    }

    public long getAccountMasterId() {
        return accountMasterId;
    }

    public void setAccountMasterId(long accountMasterId) {
        this.accountMasterId = accountMasterId;
    }

    public long getAssgrpId() {
        return assgrpId;
    }

    public void setAssgrpId(long assgrpId) {
        this.assgrpId = assgrpId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public long getMeasureunit() {
        return measureunit;
    }

    public void setMeasureunit(long measureunit) {
        this.measureunit = measureunit;
    }

    public List<Long> getComassistIds() {
        return comassistIds;
    }

    public void setComassistIds(List<Long> comassistIds) {
        this.comassistIds = comassistIds;
    }

    public AssistDifferentMsgContext getAssistDifferentMsg() {
        return assistDifferentMsg;
    }

    public void setAssistDifferentMsg(AssistDifferentMsgContext assistDifferentMsg) {
        this.assistDifferentMsg = assistDifferentMsg;
    }
}
