/*
 * Holds one country's taxi pricing settings: a minimum price, a per-minute price, a commission
 * value, optional minimum-balance thresholds and a list of interval entries. The type field
 * decides how getCommissionPrice reads commissionRateOrFixedPrice, either as a rate applied to a
 * price or as a fixed amount. The shorter constructor leaves the balance check off and both
 * balance thresholds at 0, while the longer one sets them. Apart from getCommissionPrice, the
 * members only read or replace stored values, and getIntervalList hands out the stored list
 * itself.
 */
package com.drametia.pocall.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TaxiPrice implements Serializable {

    private static final long serialVersionUID = 4746946186268449964L;
    private String countryCode;
    /**
     * Values for the type field, checked in getCommissionPrice: 0 treats the commission value as a
     * rate, 1 as a fixed amount.
     */
    public static final int TAXI_PRICE_COMMISSION_PERCENT = 0;
    public static final int TAXI_PRICE_COMMISSION_FIXED = 1;

    private double minimumPrice;
    /**
     * Read as a rate or as a fixed amount depending on type, so the same number gives very
     * different commissions under the two types.
     */
    private double commissionRateOrFixedPrice;
    private double minutePrice;
    private int type;

    private boolean minBalanceCheckNeeded = false;
    private double minTaxiBalance;
    private double minTaxiBalanceWarning;
    /**
     * Starts as an empty list; setIntervalList replaces the reference with whatever is passed,
     * including null.
     */
    private List<TaxiPriceModelInterval> intervalList = new ArrayList<>(0);

    /**
     * Leaves minBalanceCheckNeeded false, both balance thresholds at 0 and the interval list
     * empty.
     */
    public TaxiPrice(String countryCode, double minimumPrice, int type, double commissionRateOrFixedPrice, double minutePrice) {
        this.countryCode = countryCode;
        this.type = type;
        this.minimumPrice = minimumPrice;
        this.commissionRateOrFixedPrice = commissionRateOrFixedPrice;
        this.minutePrice = minutePrice;
    }

    public TaxiPrice(String countryCode, double minimumPrice, int type, double commissionRateOrFixedPrice, boolean minBalanceCheckNeeded, double minTaxiBalance, double minTaxiBalanceWarning, double minutePrice) {
        this.countryCode = countryCode;
        this.type = type;
        this.minimumPrice = minimumPrice;
        this.commissionRateOrFixedPrice = commissionRateOrFixedPrice;
        this.minBalanceCheckNeeded = minBalanceCheckNeeded;
        this.minTaxiBalance = minTaxiBalance;
        this.minTaxiBalanceWarning = minTaxiBalanceWarning;
        this.minutePrice = minutePrice;
    }

    public double getMinimumPrice() {
        return minimumPrice;
    }

    public void setMinimumPrice(double minimumPrice) {
        this.minimumPrice = minimumPrice;
    }


    /**
     * In percent mode additionalPrice is added to the rate before multiplying by price, e.g. rate
     * 0.1, additional 0.05 and price 200 give 0.15 * 200 = 30. In fixed mode price is ignored and
     * additionalPrice scales the fixed amount, e.g. 5 * (1 + 0.2) = 6.
     */
    public double getCommissionPrice(double price, double additionalPrice) {
        switch (type) {
            case TAXI_PRICE_COMMISSION_PERCENT:
                return (commissionRateOrFixedPrice + additionalPrice) * price;
            case TAXI_PRICE_COMMISSION_FIXED:
                return commissionRateOrFixedPrice * (1 + additionalPrice);
        }
        // Any type other than the two constants yields a commission of 0.
        return 0;
    }

    public boolean isMinBalanceCheckNeeded() {
        return minBalanceCheckNeeded;
    }

    public void setMinBalanceCheckNeeded(boolean minBalanceCheckNeeded) {
        this.minBalanceCheckNeeded = minBalanceCheckNeeded;
    }

    public double getMinTaxiBalance() {
        return minTaxiBalance;
    }

    public void setMinTaxiBalance(double minTaxiBalance) {
        this.minTaxiBalance = minTaxiBalance;
    }

    public double getMinTaxiBalanceWarning() {
        return minTaxiBalanceWarning;
    }

    public void setMinTaxiBalanceWarning(double minTaxiBalanceWarning) {
        this.minTaxiBalanceWarning = minTaxiBalanceWarning;
    }

    public List<TaxiPriceModelInterval> getIntervalList() {
        return intervalList;
    }

    public void setIntervalList(List<TaxiPriceModelInterval> intervalList) {
        this.intervalList = intervalList;
    }

    public double getMinutePrice() {
        return minutePrice;
    }

    public void setMinutePrice(double minutePrice) {
        this.minutePrice = minutePrice;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }
}
