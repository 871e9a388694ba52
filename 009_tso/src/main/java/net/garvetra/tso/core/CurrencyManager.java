/*
 * Holds per-currency banknote and coin denominations, a table of exchange rates and the shop's
 * main currency, and offers conversion, formatting and phone-prefix helpers built on them. As an
 * application module, preStartModule fetches the configuration and startModule then reads the shop
 * currency from it, so startModule depends on preStartModule having run first. The denomination
 * tables and the main currency are static, shared by every instance and by the static helpers,
 * while each instance has its own rate table. convert uses a direct rate when one exists and
 * otherwise chains two rates through the main currency.
 */
package net.garvetra.tso.core;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;

public class CurrencyManager implements AppModule {
	/**
	 * Lists come from Arrays.asList, so they are fixed-size, and getBankNotes and getCoins hand
	 * out these shared lists themselves.
	 */
	private static Map<Currency, List<BigDecimal>> banknotes = new HashMap<Currency, List<BigDecimal>>();
	private static Map<Currency, List<BigDecimal>> coins = new HashMap<Currency, List<BigDecimal>>();
	private Map<Currency, Map<Currency, Double>> exchangeMap = new HashMap<Currency, Map<Currency,Double>>();
	private PosConfiguration config;
	/**
	 * Starts as RUB and is replaced by startModule; being static, the most recent startModule call
	 * on any instance sets it.
	 */
	private static Currency mainCurrency = Currency.getInstance("RUB");
	static {
		banknotes.put(Currency.getInstance("RUB"), Arrays.asList(new BigDecimal("5"), new BigDecimal("10"), new BigDecimal("50"), new BigDecimal("100"), new BigDecimal("200"), new BigDecimal("500"), new BigDecimal("1000"), new BigDecimal("2000"), new BigDecimal("5000")));
		coins.put(Currency.getInstance("RUB"), Arrays.asList(new BigDecimal("1"), new BigDecimal("2"), new BigDecimal("5"), new BigDecimal("10")));
		
		banknotes.put(Currency.getInstance("GBP"), Arrays.asList(new BigDecimal("5"), new BigDecimal("10"), new BigDecimal("20"), new BigDecimal("50")));
		// Lists are not kept in one order (GBP puts 1 and 2 before the fractional coins), so
		// callers must not assume ascending values.
		coins.put(Currency.getInstance("GBP"), Arrays.asList(new BigDecimal("1"), new BigDecimal("2"), new BigDecimal("0.50"), new BigDecimal("0.20"), new BigDecimal("0.10"), new BigDecimal("0.05"), new BigDecimal("0.02"), new BigDecimal("0.01")));

		banknotes.put(Currency.getInstance("EUR"), Arrays.asList(new BigDecimal("5"), new BigDecimal("10"), new BigDecimal("20"), new BigDecimal("50"), new BigDecimal("100"), new BigDecimal("200")));
		coins.put(Currency.getInstance("EUR"), Arrays.asList(new BigDecimal("1"), new BigDecimal("2"), new BigDecimal("0.50"), new BigDecimal("0.20"), new BigDecimal("0.10"), new BigDecimal("0.05"), new BigDecimal("0.01")));

		banknotes.put(Currency.getInstance("BYN"), Arrays.asList(new BigDecimal("5"), new BigDecimal("10"), new BigDecimal("20"), new BigDecimal("50"), new BigDecimal("100"), new BigDecimal("200"), new BigDecimal("500")));
		coins.put(Currency.getInstance("BYN"), Arrays.asList(new BigDecimal("1"), new BigDecimal("2"), new BigDecimal("0.50"), new BigDecimal("0.20"), new BigDecimal("0.10"), new BigDecimal("0.05"), new BigDecimal("0.02"), new BigDecimal("0.01")));

		banknotes.put(Currency.getInstance("UAH"), Arrays.asList(new BigDecimal("20"), new BigDecimal("50"), new BigDecimal("100"), new BigDecimal("500"), new BigDecimal("1000")));
		coins.put(Currency.getInstance("UAH"), Arrays.asList(new BigDecimal("1"), new BigDecimal("2"), new BigDecimal("5"), new BigDecimal("10")));
}
	
	/**
	 * Rates are keyed source then target, and the source amount is multiplied by the rate: 100 GBP
	 * to RUB gives 100 × 81.29 = 8129.00.
	 */
	public CurrencyManager () {
		exchangeMap.put(Currency.getInstance("RUB"), new HashMap<Currency, Double>());
		exchangeMap.get(Currency.getInstance("RUB")).put(Currency.getInstance("BYN"), 262.49);
		exchangeMap.get(Currency.getInstance("RUB")).put(Currency.getInstance("GBP"), 0.01230163611760364);
		exchangeMap.put(Currency.getInstance("BYN"), new HashMap<Currency, Double>());
		exchangeMap.get(Currency.getInstance("BYN")).put(Currency.getInstance("RUB"), 0.003809668939769134);
		exchangeMap.put(Currency.getInstance("GBP"), new HashMap<Currency, Double>());
		exchangeMap.get(Currency.getInstance("GBP")).put(Currency.getInstance("RUB"), 81.29);
	}
	
	@Override
	public void preStartModule () {
		config = Main.findService(PosConfiguration.class);
	}
	
	@Override
	public void startModule () throws ConfigurationException {
		// config is null unless preStartModule ran first. A missing shop or currency falls back to
		// RUB, and a code Currency.getInstance does not recognise throws IllegalArgumentException.
		if (config.getShop() == null || config.getShop().getCurrency() == null) {
			mainCurrency = Currency.getInstance("RUB");
		}else {
			mainCurrency = Currency.getInstance(config.getShop().getCurrency());
		}
	}

	@Override
	public void stopModule () {
	}

	public static NumberFormat getPriceFormater (Currency crnc) {
		return getCurrencyFormat(crnc, Locale.getDefault());
	}

	public static Currency getMainCurrency () {
		return mainCurrency;
	}
	public static List<Currency> getKnownCoinCurrencies () {
		return new ArrayList<>(coins.keySet());
	}
	public static List<Currency> getKnownBillCurrencies () {
		return new ArrayList<>(banknotes.keySet());
	}
	/**
	 * An unknown currency gets a new empty list rather than null, while a known one gets the
	 * shared fixed-size list.
	 */
	public static List<BigDecimal> getCoins (Currency currency) {
		List<BigDecimal> values = coins.get(currency);
		if (values == null) {
			return new ArrayList<>();
		}
		return values;
	}
	public static List<BigDecimal> getBankNotes (Currency currency) {
		List<BigDecimal> notes = banknotes.get(currency);
		if (notes == null) {
			return new ArrayList<>();
		}
		return notes;
	}
	public BigDecimal convert (Currency from, Currency to, BigDecimal amount) {
		if (from.equals(to)) {
			// The same currency is only rescaled: 1.005 EUR at 2 fraction digits rounds half-even
			// to 1.00.
			return amount.setScale(to.getDefaultFractionDigits(), RoundingMode.HALF_EVEN);
		}
		// The source must have its own rate row even when the conversion would go through the main
		// currency.
		if (!exchangeMap.containsKey(from)) {
			throw new IllegalArgumentException("Unknown currency " + from);
		}
		Double r = exchangeMap.get(from).get(to);
		if (r == null) {
			// no direct rate: go through the main currency
			Double r1, r2;
			if (getMainCurrency().equals(from)) {
				r1 = 1.0d;
			}else {
				r1 = exchangeMap.get(from).get(getMainCurrency());
				if (r1 == null){
					throw new IllegalArgumentException("No rate " + from + " -> " + getMainCurrency());
				}
			}
			if (getMainCurrency().equals(to)) {
				r2 = 1.0d;
			}else {
				r2 = exchangeMap.get(getMainCurrency()).get(to);
				if (r2 == null) {
					throw new IllegalArgumentException("No rate " + getMainCurrency() + " -> " + to);
				}
			}
			r = r1 * r2;
		}
		// BigDecimal.valueOf uses the double's shortest decimal string, and the result is rounded
		// half-even to the target's default fraction digits.
		return amount.multiply(BigDecimal.valueOf(r)).setScale(to.getDefaultFractionDigits(), RoundingMode.HALF_EVEN);
	}
	public long toMPE (Currency currency, BigDecimal amount) {
		// Scales to minor units and truncates toward zero: 12.345 GBP becomes 1234.5, then 1234.
		return amount.multiply(BigDecimal.TEN.pow(currency.getDefaultFractionDigits())).longValue();
	}

	public Currency getCurrency (int code) {
		// Linear scan of every available currency that returns the first one whose numeric code
		// matches, and throws when none matches.
		for (Currency c : Currency.getAvailableCurrencies()) {
			if (c.getNumericCode() == code) {
				return c;
			}
		}
		throw new IllegalArgumentException("Incorrect currency code: " + code);
	}
	public static NumberFormat getCurrencyFormat (Currency currency) {
		return getCurrencyFormat(currency, Locale.getDefault());
	}
	public static NumberFormat getCurrencyFormat (Currency currency, Locale locale) {
		// A new formatter and symbol set are built on each call, so changes to the returned format
		// do not affect other callers.
		DecimalFormat decimalFormat = (DecimalFormat)DecimalFormat.getCurrencyInstance(locale);
		DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance(locale);
		// setCurrency replaces the currency symbol, so it must come before the overrides below or
		// it would undo them. Codes outside the switch keep the symbol it sets.
		dfs.setCurrency(currency);
		switch (currency.getCurrencyCode()) {
		case "RUB":
			dfs.setCurrencySymbol("\u20BD");
			break;
		case "BYN":
			dfs.setCurrencySymbol("р.");
			break;
		case "USD":
			dfs.setCurrencySymbol("$");
			break;
		case "GBP":
			dfs.setCurrencySymbol("\u00A3");
			break;
		case "EUR":
			dfs.setCurrencySymbol("\u20AC");
			break;
		case "UAH":
			dfs.setCurrencySymbol("₴");
			break;
		default:
			break;
		}
		decimalFormat.setDecimalFormatSymbols(dfs);
		return decimalFormat;
	}
	
	/** Symbol of the currency with the ISO code, as the price formatter shows it. */
	public static String getCurrencySymbol(String currencyCode) {
		// Builds a full price formatter just to read back its symbol, so the result matches the
		// overrides in getCurrencyFormat. An unrecognised code throws from Currency.getInstance.
		return ((java.text.DecimalFormat) getPriceFormater(Currency.getInstance(currencyCode))).getDecimalFormatSymbols().getCurrencySymbol();
	}

	public static String getPhoneStartsWithFormat() {
		// The prefix follows the main currency, not a country setting: EUR yields only "+", and
		// any unlisted code falls back to "+7", the same as RUB.
		switch (mainCurrency.getCurrencyCode()) {
		case "RUB":
			return "+7";
		case "BYN":
			return "+375";
		case "USD":
			return "+1";
		case "GBP":
			return "+44";
		case "EUR":
			return "+";
		case "UAH":
			return "+38";
		default:
			return "+7";
		}
	}
	
	public static String getPhoneStartsWithPattern() {
		// Only RUB and BYN get their own grouping, and every other code, including unlisted ones,
		// shares the same fourteen-placeholder mask.
		switch (mainCurrency.getCurrencyCode()) {
		case "RUB":
			return "+#(###)###-##-##";
		case "BYN":
			return "+###(##)#######";
		case "USD":
			return "+##############";
		case "GBP":
			return "+##############";
		case "EUR":
			return "+##############";
		case "UAH":
			return "+##############";
		default:
			return "+##############";
		}
	}
}
