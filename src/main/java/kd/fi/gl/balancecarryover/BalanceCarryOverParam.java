/*
 * Immutable holder for the four boxed ids of one carry-over run: organisation, book type, account
 * table and period. All four are final and set only in the constructor, so each is null exactly
 * when the caller passed null.
 */
package kd.fi.gl.balancecarryover;

/**
 * 余额结转参数：组织、账簿类型、科目表、期间
 */
public class BalanceCarryOverParam {

    private final Long org;

    private final Long bookType;

    private final Long accountTable;

    private final Long period;

    public BalanceCarryOverParam(Long org, Long bookType, Long accountTable, Long period) {
        this.org = org;
        this.bookType = bookType;
        this.accountTable = accountTable;
        this.period = period;
    }

    public Long getOrg() {
        return org;
    }

    public Long getBookType() {
        return bookType;
    }

    public Long getAccountTable() {
        return accountTable;
    }

    public Long getPeriod() {
        return period;
    }
}
