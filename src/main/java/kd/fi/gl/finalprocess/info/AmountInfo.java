/*
 * Carries the amounts of one balance row, filled through the nested Builder and then only read
 * through getters. The Builder writes straight into a single AmountInfo created along with it. So
 * build returns that same object every time, and a builder call made after build changes an
 * instance already handed out. Both maps are kept by reference, not copied.
 */
package kd.fi.gl.finalprocess.info;

import java.math.BigDecimal;
import java.util.Map;

/**
 * 金额信息：一条余额的科目、维度、币别、计量单位、数量、原币与本位币金额、方向、多维度 id（按 comassist 序号）
 * 以及各本位币金额（按本位币编码）。由 Builder 构建。
 */
public class AmountInfo {

    private Long accountId;

    private Long assgrpId;

    private Long currencyId;

    private Long measureUnitId;

    private BigDecimal qty;

    private BigDecimal oriAmount;

    private BigDecimal locAmount;

    /**
     * Direction flag as a string; the tests expect "1" for a positive balance.
     */
    private String dc;

    /**
     * Keyed by comassist column number starting at 1. The tests expect balance 801 to give {1=11,
     * 2=12, 3=0}, with an unset column kept as 0.
     */
    private Map<Integer, Long> comAssistIdMap;

    /**
     * Keyed by local currency number. For example, "USD" maps to 16.87 for a balance of 120.50
     * whose USD column holds 0.14 times the amount.
     */
    private Map<String, BigDecimal> mulCurAmountMap;

    public Long getAccountId() {
        return accountId;
    }

    public Long getAssgrpId() {
        return assgrpId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public Long getMeasureUnitId() {
        return measureUnitId;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public BigDecimal getOriAmount() {
        return oriAmount;
    }

    public BigDecimal getLocAmount() {
        return locAmount;
    }

    public String getDc() {
        return dc;
    }

    public Map<Integer, Long> getComAssistIdMap() {
        return comAssistIdMap;
    }

    public Map<String, BigDecimal> getMulCurAmountMap() {
        return mulCurAmountMap;
    }

    /**
     * Prints every field, maps included, so the example can show a whole balance on one line.
     */
    @Override
    public String toString() {
        return "AmountInfo{account=" + accountId + ", assgrp=" + assgrpId + ", currency=" + currencyId + ", measureUnit=" + measureUnitId
                + ", qty=" + qty + ", ori=" + oriAmount + ", loc=" + locAmount + ", dc=" + dc + ", comAssist=" + comAssistIdMap + ", mulCur=" + mulCurAmountMap + "}";
    }

    public static class Builder {

        /**
         * The one instance every setter writes into; build hands it out as is.
         */
        private final AmountInfo info = new AmountInfo();

        public Builder accountId(Long accountId) {
            info.accountId = accountId;
            return this;
        }

        public Builder assgrpId(Long assgrpId) {
            info.assgrpId = assgrpId;
            return this;
        }

        public Builder currencyId(Long currencyId) {
            info.currencyId = currencyId;
            return this;
        }

        public Builder measureUnitId(Long measureUnitId) {
            info.measureUnitId = measureUnitId;
            return this;
        }

        public Builder qty(BigDecimal qty) {
            info.qty = qty;
            return this;
        }

        public Builder oriAmount(BigDecimal oriAmount) {
            info.oriAmount = oriAmount;
            return this;
        }

        public Builder locAmount(BigDecimal locAmount) {
            info.locAmount = locAmount;
            return this;
        }

        public Builder dc(String dc) {
            info.dc = dc;
            return this;
        }

        public Builder comAssistIdMap(Map<Integer, Long> comAssistIdMap) {
            info.comAssistIdMap = comAssistIdMap;
            return this;
        }

        public Builder mulCurAmountMap(Map<String, BigDecimal> mulCurAmountMap) {
            info.mulCurAmountMap = mulCurAmountMap;
            return this;
        }

        public AmountInfo build() {
            return info;
        }
    }
}
