/*
 * Reads main.xml from Main.configPath with JAXB into one XmlConfiguration and serves its sections
 * through getters. The constructor publishes itself as the static instance. startModule must
 * finish before any getter that reads config, because config stays null until then. While loading,
 * it sets the JVM default locale from the configured locales or, when there are none, from the
 * shop currency. It also caches a salted device-code hash and the self-service flag.
 * saveUpdatesInConfig writes the in-memory object back to the same file, so changes made to the
 * objects held by config are persisted there.
 */
package net.garvetra.tso.core;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import net.garvetra.tso.AppModule;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.Main;
import net.garvetra.tso.Utils;
import net.garvetra.tso.config.app.GlobalData;
import net.garvetra.tso.config.jaxb.main.BarcodeReaderMode;
import net.garvetra.tso.config.jaxb.main.XmlAccount;
import net.garvetra.tso.config.jaxb.main.XmlAcquiring;
import net.garvetra.tso.config.jaxb.main.XmlAlcohol;
import net.garvetra.tso.config.jaxb.main.XmlBlockerScreenConfig;
import net.garvetra.tso.config.jaxb.main.XmlCashIn;
import net.garvetra.tso.config.jaxb.main.XmlCoffeMachine;
import net.garvetra.tso.config.jaxb.main.XmlCoinAcceptor;
import net.garvetra.tso.config.jaxb.main.XmlConfiguration;
import net.garvetra.tso.config.jaxb.main.XmlCupsDispenser;
import net.garvetra.tso.config.jaxb.main.XmlCustomBanner;
import net.garvetra.tso.config.jaxb.main.XmlLibertyBanner;
import net.garvetra.tso.config.jaxb.main.XmlGridView;
import net.garvetra.tso.config.jaxb.main.XmlHeater;
import net.garvetra.tso.config.jaxb.main.XmlHopper;
import net.garvetra.tso.config.jaxb.main.XmlIllumination;
import net.garvetra.tso.config.jaxb.main.XmlLocale;
import net.garvetra.tso.config.jaxb.main.XmlMerchant;
import net.garvetra.tso.config.jaxb.main.XmlPrinter;
import net.garvetra.tso.config.jaxb.main.XmlPromoOffer;
import net.garvetra.tso.config.jaxb.main.XmlRandomizer;
import net.garvetra.tso.config.jaxb.main.XmlRelayBlock;
import net.garvetra.tso.config.jaxb.main.XmlRunMode;
import net.garvetra.tso.config.jaxb.main.XmlShop;
import net.garvetra.tso.config.jaxb.main.XmlSoftDrinks;
import net.garvetra.tso.config.jaxb.main.XmlTeaStation;
import net.garvetra.tso.config.jaxb.main.XmlTimers;
import net.garvetra.tso.config.jaxb.main.XmlUpdates;
import net.garvetra.tso.config.jaxb.main.XmlVendingConfig;
import net.garvetra.tso.core.localization.TextResources;
import net.garvetra.tso.ui.annotations.UiAutowire;

public class PosConfiguration implements AppModule {

	/**
	 * Optional; every use is null-checked, so the module also starts without a progress window.
	 */
	@UiAutowire
	private ProgressWindow progress;
	private XmlConfiguration config;
	private String deviceCodeHash;
	private boolean autoLocale;
	private boolean isLoyaltyEnabled;
	private boolean isYourselfService;

	/**
	 * Holds the most recently constructed object; getInstance returns null until a constructor has
	 * run.
	 */
	private static PosConfiguration instance;

	public PosConfiguration() {
		instance = this;
	}

	public static PosConfiguration getInstance() {
		return instance;
	}

	/**
	 * Reserves the single progress step that startModule completes with stepIt once loading
	 * succeeds.
	 */
	@Override
	public void preStartModule() {
		if (progress != null) {
			progress.addSteps(1);
		}
	}

	/**
	 * Appended to the shop device code before hashing in startModule, so changing it changes every
	 * resulting deviceCodeHash.
	 */
	public static final String DEVICE_SALT = "DEVICE_SALT_PLACEHOLDER";

	@Override
	public void startModule() throws ConfigurationException {
		if (progress != null) {
			progress.setProgressText(this, TextResources.getString("progress.load_config"));
		}
		File mainConfigFile = new File(Main.configPath, "main.xml");
		try {
			JAXBContext jc = JAXBContext.newInstance(XmlConfiguration.class);
			Unmarshaller u = jc.createUnmarshaller();
			// A file that parses but has no account element is refused, since getRunMode and most
			// flags read the account without a null check.
			config = (XmlConfiguration) u.unmarshal(mainConfigFile);
			if (config.getAccount() == null) {
				throw new ConfigurationException("No operation mode is set");
			}
		} catch (JAXBException e) {
			// Covers parse and read failures reported by JAXB; both surface as one
			// ConfigurationException that keeps the cause.
			throw new ConfigurationException("Main config file corrupted", e);
		}
		// With no locales configured, one is derived and stored back into config, so later locale
		// getters always find a first entry. For example, KZT gives ru/KZ, an unlisted code gives
		// ru/RU, and a null currency copies the JVM default. The shop section must be present
		// here.
		if (config.getLocales() == null) {
			XmlLocale xmlLocale = new XmlLocale();
			if (config.getShop().getCurrency() != null) {
				if (config.getShop().getCurrency().equals("EUR") || config.getShop().getCurrency().equals("GBP") || config.getShop().getCurrency().equals("USD")) {
					xmlLocale.setCountry("GB");
					xmlLocale.setLanguage("en");
				} else if (config.getShop().getCurrency().contentEquals("KZT")) {
					xmlLocale.setCountry("KZ");
					xmlLocale.setLanguage("ru");
				} else if (config.getShop().getCurrency().contentEquals("MDA")) {
					xmlLocale.setCountry("MD");
					xmlLocale.setLanguage("md");
				} else {
					xmlLocale.setCountry("RU");
					xmlLocale.setLanguage("ru");
				}
			} else {
				xmlLocale.setCountry(Locale.getDefault().getCountry());
				xmlLocale.setLanguage(Locale.getDefault().getLanguage());
			}
			// Arrays.asList gives a fixed-size list, so this entry can be replaced but the list
			// cannot grow in place.
			config.setLocales(Arrays.asList(xmlLocale));

			Locale.setDefault(new Locale(xmlLocale.getLanguage(), xmlLocale.getCountry()));
			Main.logger.info("No language/country were set in the config, current will be: {}/{}", xmlLocale.getLanguage(), xmlLocale.getCountry());
		} else {
			// The first configured entry is treated as the main locale everywhere in this class.
			Locale.setDefault(new Locale(config.getLocales().get(0).getLanguage(), config.getLocales().get(0).getCountry()));
		}
		// Runs on both branches, so GlobalData always sees the locale chosen above.
		GlobalData.setCurrentLocale(Locale.getDefault());

		// Computed once at start from the device code plus salt, using the platform default
		// charset for getBytes; a null device code would be concatenated as the text "null".
		deviceCodeHash = Utils.md5((config.getShop().getDeviceCode() + DEVICE_SALT).getBytes()).toLowerCase();
		// Cached once; a run mode changed later in config does not update this flag.
		isYourselfService = getRunMode() == XmlRunMode.kiosk || getRunMode() == XmlRunMode.coffeemachine || getRunMode() == XmlRunMode.vending;
		if (progress != null) {
			progress.stepIt();
		}
	}

	@Override
	public void stopModule() {
	}

	public List<XmlLocale> getLocales() {
		return config.getLocales();
	}

	/**
	 * Uses the first entry; a missing country yields a language-only Locale.
	 */
	public Locale getMainLocale() {
		XmlLocale l = config.getLocales().get(0);
		if (l.getCountry() == null) {
			return new Locale(l.getLanguage());
		}
		return new Locale(l.getLanguage(), l.getCountry());
	}

	/**
	 * Matching order: language plus country, then language alone, then the first entry. Example:
	 * with default de_AT and locales ru_RU, de_DE, the first loop finds nothing and the second
	 * returns de_DE.
	 */
	public XmlLocale getCurrentLocale() {
		Locale currentLocale = Locale.getDefault();
		if (currentLocale.getCountry() != null) {
			for (XmlLocale l : config.getLocales()) {
				if (currentLocale.getCountry().equalsIgnoreCase(l.getCountry()) && currentLocale.getLanguage().equalsIgnoreCase(l.getLanguage())) {
					return l;
				}
			}
		}
		for (XmlLocale l : config.getLocales()) {
			if (currentLocale.getLanguage().equalsIgnoreCase(l.getLanguage())) {
				return l;
			}
		}
		return config.getLocales().get(0);
	}

	public XmlShop getShop() {
		return config.getShop();
	}

	public XmlGridView getVGridView() {
		return config.getvGridView();
	}

	public XmlGridView getHGridView() {
		return config.gethGridView();
	}

	public XmlCustomBanner getCustomBanner() {
		return config.getBanner();
	}

	public XmlLibertyBanner getRandomBanner() {
		return config.getRandomBanner();
	}

	/**
	 * Cycles through the configured languages in list order and wraps around. Example: with en,
	 * ru, kk and "kk", i=2 and (2+1)%3=0, so "en" is returned. A language not in the list is
	 * returned unchanged.
	 */
	public String getNextLanguage(String currentLang) {
		for (int i = 0; i < config.getLocales().size(); i++) {
			XmlLocale l = config.getLocales().get(i);
			if (l.getLanguage().equalsIgnoreCase(currentLang)) {
				return config.getLocales().get((i + 1) % config.getLocales().size()).getLanguage();
			}
		}
		return currentLang;
	}

	public String getMainLanguage() {
		return config.getLocales().get(0).getLanguage();
	}

	public String getCountry() {
		return config.getLocales().get(0).getCountry();
	}

	public boolean isAutoLocale() {
		return autoLocale;
	}

	public XmlMerchant getMerchant() {
		return config.getMerchant();
	}

	public boolean isBasketBottom() {
		return config.getAccount().isBasketBottom();
	}

	public XmlRunMode getRunMode() {
		return config.getAccount().getMode();
	}

	public boolean isYourselfService() {
		return isYourselfService;
	}

	public BarcodeReaderMode getBarcoderReaderMode() {
		return config.getAccount().getBarcodeReaderMode();
	}

	public BarcodeReaderMode getShopItemClickMode() {
		return config.getAccount().getShopItemClickMode();
	}

	public XmlPrinter getPrinter() {
		return config.getPrinter();
	}

	public XmlCashIn getCashIn() {
		return config.getCashIn();
	}

	public XmlCoinAcceptor getCoinAcceptor() {
		return config.getCoins();
	}

	public XmlAcquiring getAcquiring() {
		return config.getAcquiring();
	}

	public boolean isBasketScenario() {
		return config.getAccount().isBasketScenario();
	}

	public boolean isAutoShift() {
		return config.getAccount().isAutoShift();
	}

	public XmlAccount getAccount() {
		return config.getAccount();
	}

	/**
	 * Decrypts the stored value and decodes it with the default charset; an empty result counts as
	 * no password, so callers only need to check for null.
	 */
	public String getServiceMenuPassword() {
		if (config.getAccount() == null) {
			return null;
		}
		String s = new String(Utils.decrypt(config.getAccount().getServicePassword()));
		return s.isEmpty() ? null : s;
	}

	/**
	 * A missing section yields a fresh default object, so callers need no null check, but changes
	 * to it are not kept in config.
	 */
	public XmlRandomizer getRandomizer() {
		if (config.getRandomizer() == null) {
			return new XmlRandomizer();
		}
		return config.getRandomizer();
	}

	public boolean isLoyaltyEnabled() {
		return isLoyaltyEnabled;
	}

	public String getDeviceCodeHash() {
		return deviceCodeHash;
	}

	public XmlAlcohol getAlcohol() {
		return config.getAlcohol();
	}

	public XmlUpdates getUpdates() {
		return config.getUpdates();
	}

	public List<XmlVendingConfig> getVending() {
		return config.getVending();
	}

	public XmlHopper getHopper() {
		return config.getHopper();
	}

	public boolean useScreenKeyboard() {
		return config.getAccount().isScreenKeyboard();
	}

	public XmlCoffeMachine getCoffeeMaker() {
		return config.getCoffee();
	}

	public XmlCupsDispenser getCupsDispenser() {
		return config.getCupsDispenser();
	}

	public boolean isFullScreenBasket() {
		return config.getAccount().isFullScreenBasket();
	}

	public XmlTimers getTimers() {
		return config.getTimers();
	}

	/**
	 * Not read from the file or written by saveUpdatesInConfig; it lives only in memory and is set
	 * by callers.
	 */
	public void setLoyaltyEnabled(boolean isLoyaltyEnabled) {
		this.isLoyaltyEnabled = isLoyaltyEnabled;
	}

	public static boolean isDebug() {
		return false;
	}

	public static boolean isLocalDB() {
		return false;
	}

	public boolean isPartyBarcodeEnabled() {
		return config.getAccount().isEnabledPartyBarcode();
	}

	public int getPartyBarcodeCount() {
		return config.getAccount().getPartialBarcodeCount();
	}

	/**
	 * A missing coffee section counts as false.
	 */
	public boolean isOnlyOneCoffeeInCart() {
		if (config.getCoffee() != null) {
			return config.getCoffee().isOnlyOneItem();
		}
		return false;
	}

	/**
	 * A missing soft-drinks section counts as false.
	 */
	public boolean isOnlyOneDrinkInCart() {
		if (config.getSoftDrinks() != null) {
			return config.getSoftDrinks().isOnlyOneItem();
		}
		return false;
	}

	public boolean isOneProductQuickBuy() {
		if (config.getCoffee() != null) {
			return config.getCoffee().isQuickBuyProcess();
		}
		return false;
	}

	public boolean isUseCardClientID() {
		return config.getAccount().isClientCardIdUse();
	}

	public static boolean isDarkTheme() {
		return false;
	}

	public boolean isPromoOfferExists() {
		return config.getPromoOffer().isEnabled();
	}

	public XmlPromoOffer getPromoOffer() {
		return config.getPromoOffer();
	}
	
	public XmlBlockerScreenConfig getBlockerConfig() {
		return config.getBlockerScreenConfig();
	}

	public XmlConfiguration getConfig() {
		return config;
	}

	public boolean showPromoBlock() {
		return config.getMainScreenView().isShowPromo();
	}
	public boolean showLayoutButtons() {
		return config.getMainScreenView().isShowLayoutButtons();
	}

	/**
	 * False when the coffee section is absent.
	 */
	public boolean isMultiCart() {
		return config.getCoffee() != null && config.getCoffee().isMultiCart();
	}

	public XmlRelayBlock getRelayBlock() {
		return config.getRelayBlock();
	}

	/**
	 * True for either trust-market variant of the account.
	 */
	public boolean isMiniMarket() {
		return getAccount().isTrustMarket() || getAccount().isTrustPlusMarket();
	}
	/**
	 * Also requires vending to be enabled or a coffee maker to be installed; both services are
	 * looked up through Main.findService on each call.
	 */
	public boolean isMarketWithItems() {
		return (getAccount().isTrustMarket() || getAccount().isTrustPlusMarket()) && (Main.findService(VendingManager.class).isVendingEnabled() || Main.findService(CoffeeMaker.class).isInstalled());
	}

	public XmlHeater getHeater() {
		return config.getHeater();
	}

	public XmlIllumination getIllumination() {
		return config.getIllumination();
	}

	public XmlSoftDrinks getSoftDrinks() {
		return config.getSoftDrinks();
	}

	public boolean isQuickBuyProcess() {
		return getCoffeeMaker().isQuickBuyProcess() || getSoftDrinks().isQuickBuyProcess();
	}

	/**
	 * True as soon as either the coffee or the soft-drinks section allows an own cup.
	 */
	public boolean isUseOwnCup() {
		if (getCoffeeMaker().isUseOwnCup()) {
			return true;
		}
		if (getSoftDrinks().isUseOwnCup()) {
			return true;
		}
		return false;
	}

	public XmlTeaStation getTeaConfig() {
		return config.getTea();
	}
	
	/**
	 * Synchronized so that two saves cannot write the file at the same time. The whole in-memory
	 * config is written, including a locale derived in startModule. Failures are only logged, so
	 * the caller gets no signal.
	 */
	public synchronized void saveUpdatesInConfig() {
		try {
			JAXBContext jc = JAXBContext.newInstance(XmlConfiguration.class);
			Marshaller marshaller = jc.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

			marshaller.marshal(config, new File(Main.configPath, "main.xml"));
		} catch (Exception e) {
			Main.logger.error("Error saving configuration", e);
		}
	}
	
}
