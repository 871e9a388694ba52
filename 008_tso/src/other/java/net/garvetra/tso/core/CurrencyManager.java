/*
 * Holds fixed currency data for the terminal: static tables of RUB banknote and coin values, a
 * per-instance map of fixed exchange rates between RUB and BYR, and the main currency, which is
 * always RUB. convert multiplies by the stored rate and rounds to the target currency's default
 * fraction digits, toMPE scales an amount to a whole count of minor units, and getCurrency looks a
 * currency up by its ISO 4217 numeric code. The module lifecycle methods do nothing, so the
 * instance can be used as soon as it is constructed.
 */
package net.garvetra.tso.core;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;

public class CurrencyManager implements AppModule {

    private static Map<Currency, List<BigDecimal>> banknotes;
    private static Map<Currency, List<BigDecimal>> coins;
    /**
     * Source currency to target currency to rate; only RUB→BYR and BYR→RUB are present.
     */
    private Map<Currency, Map<Currency, Double>> exchangeMap;
    
    static {
        
        banknotes = new HashMap<Currency, List<BigDecimal>>();
        
        coins = new HashMap<Currency, List<BigDecimal>>();
        
        
        banknotes.put(Currency.getInstance("RUB"), Arrays.asList(new BigDecimal("5"), new BigDecimal("10"), new BigDecimal("50"), 
                new BigDecimal("100"), new BigDecimal("500"), new BigDecimal("1000"), new BigDecimal("5000")));
        
        
        coins.put(Currency.getInstance("RUB"), Arrays.asList(new BigDecimal("1"), new BigDecimal("2"), new BigDecimal("5"), new BigDecimal("10")));
        
    }
    
    public CurrencyManager() {
        
        exchangeMap = new HashMap<Currency, Map<Currency,Double>>();
        
        exchangeMap.put(Currency.getInstance("RUB"), new HashMap<Currency, Double>());
        exchangeMap.get(Currency.getInstance("RUB")).put(Currency.getInstance("BYR"), 262.49);
        
        exchangeMap.put(Currency.getInstance("BYR"), new HashMap<Currency, Double>());
        exchangeMap.get(Currency.getInstance("BYR")).put(Currency.getInstance("RUB"), 0.003809668939769134);
    }
    
    @Override
    public void preStartModule() {
    }

    @Override
    public void startModule() throws ConfigurationException {
    }
    
    @Override
    public void stopModule() {
    }
    
        
    
    public Currency getMainCurrency() {
        return Currency.getInstance("RUB");
    }

    public static List<Currency> getKnownCoinCurrencies() {
        return new ArrayList<Currency>(coins.keySet());
    }
    
    /**
     * Returns the fixed-size list backed by the static table, so callers cannot add or remove
     * values; an unknown currency gets a new empty list.
     */
    public static List<BigDecimal> getCoins(Currency currency) {
        List<BigDecimal> values = coins.get(currency);
        if (values == null) {
            return new ArrayList<BigDecimal>();
        }
        return values;
    }
    
    public static List<BigDecimal> getBankNotes(Currency currency) {
        List<BigDecimal> notes = banknotes.get(currency);
        if (notes == null) {
            return new ArrayList<BigDecimal>();
        }
        return notes;
    }
    
    /**
     * Even with no conversion the amount is rescaled with HALF_EVEN, e.g. 10.005 RUB becomes 10.00
     * RUB. A source currency missing from exchangeMap, or a missing target rate, throws
     * IllegalArgumentException.
     */
    public BigDecimal convert(Currency from, Currency to, BigDecimal amount) {
        
        if (from.equals(to)) {
            return amount.setScale(to.getDefaultFractionDigits(), RoundingMode.HALF_EVEN);
        }
        
        if (!exchangeMap.containsKey(from)) {
            throw new IllegalArgumentException("Unknown currency " + from);
        }
        
        Double rate = exchangeMap.get(from).get(to);
        if (rate == null) {
            throw new IllegalArgumentException("No rate " + from + " -> " + to);
        }
        
        return amount
                .multiply(BigDecimal.valueOf(rate))
                .setScale(to.getDefaultFractionDigits(), RoundingMode.HALF_EVEN);
    }
    
    /**
     * Multiplies by 10 to the default fraction digits and drops any remaining fraction, e.g.
     * 12.345 RUB with two digits becomes 1234.
     */
    public long toMPE(Currency currency, BigDecimal amount) {
        return amount.multiply(BigDecimal.TEN.pow(currency.getDefaultFractionDigits())).longValue();
    }
    
    /**
     * Linear scan over every currency the JVM knows; IllegalArgumentException when no numeric code
     * matches.
     */
    public Currency getCurrency(int code) {
        for (Currency c : Currency.getAvailableCurrencies()) {
            if (c.getNumericCode() == code) {
                return c;
            }
        }
        throw new IllegalArgumentException("Incorrect currency code: " + code);
    }
}
