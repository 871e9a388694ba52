/*
 * Configurator page that edits the shop, merchant and account sections of an XmlConfiguration. The
 * constructor builds three titled MigLayout panels and fills their controls from whichever
 * sections exist. It also copies the basket scenario checkbox into GlobalData.isBasketScenario,
 * which another page reads. saveChanges first validates the URL, currency and login, then writes
 * the controls into the existing sections, or into new ones when a section is absent. It also
 * records the saved currency in the static shopCurrency field that the device pages compare
 * against. Both static values outlive the panel instance.
 */
package net.garvetra.tso.config.app;

import java.util.Currency;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import net.miginfocom.swing.MigLayout;
import net.garvetra.tso.ConfigurationException;
import net.garvetra.tso.config.jaxb.main.XmlAccount;
import net.garvetra.tso.config.jaxb.main.XmlConfiguration;
import net.garvetra.tso.config.jaxb.main.XmlMerchant;
import net.garvetra.tso.config.jaxb.main.XmlRunMode;
import net.garvetra.tso.config.jaxb.main.XmlShop;

/**
 * Page with the shop, merchant and account settings: the back-end address, the shop and device
 * ids, the shop currency, the merchant credentials and the run mode.
 */
public class ShopConfigPanel extends ConfigPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Base URL of the back-end. The system property system.url points it at another server.
	 */
	public static String DEFAULT_SYSTEM_URL = System.getProperty("system.url", "http://127.0.0.1:8480/");

	/**
	 * Currency code of the shop as last loaded or saved by this page; the device pages check
	 * their currencies against it. Null while unknown.
	 */
	public static String shopCurrency;

	private JTextField textSystemUrl;
	private JSpinner spinShopId;
	private JSpinner spinDeviceId;
	private JTextField textDeviceCode;
	private JTextField textCurrency;
	private JTextField textLogin;
	private JPasswordField textPassword;
	/**
	 * Lists every XmlRunMode value; saveChanges casts the selection back to XmlRunMode.
	 */
	private JComboBox<XmlRunMode> comboMode;
	private JSpinner spinRebootHour;
	private JSpinner spinRebootMinute;
	private JSpinner spinBannerCount;
	private JCheckBox checkAutoShift;
	private JCheckBox checkBasketScenario;
	private JCheckBox checkBasketBottom;
	private JCheckBox checkFullScreenBasket;
	private JCheckBox checkTrustMarket;
	private JCheckBox checkTrustPlusMarket;
	private JSpinner spinFridgeCount;

	public ShopConfigPanel(XmlConfiguration config) {
		super("titles.shop", config);

		setLayout(new MigLayout("aligny top, alignx left"));

		JPanel panelShop = new JPanel(new MigLayout(""));
		panelShop.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), Configurator.getString("captions.shop")));
		add(panelShop, "growx, aligny top");

		panelShop.add(new JLabel(Configurator.getString("captions.system_url")));
		textSystemUrl = new JTextField(30);
		panelShop.add(textSystemUrl, "wrap");
		panelShop.add(new JLabel(Configurator.getString("captions.shop_id")));
		// The shop and device ids are limited to 0..Integer.MAX_VALUE, so a negative id can't be
		// entered; both are saved through Number.intValue.
		spinShopId = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
		panelShop.add(spinShopId, "wrap");
		panelShop.add(new JLabel(Configurator.getString("captions.device_id")));
		spinDeviceId = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
		panelShop.add(spinDeviceId, "wrap");
		panelShop.add(new JLabel(Configurator.getString("captions.device_code")));
		textDeviceCode = new JTextField(10);
		panelShop.add(textDeviceCode, "wrap");
		panelShop.add(new JLabel(Configurator.getString("captions.currency")));
		textCurrency = new JTextField(4);
		// The field's document is replaced before any text is set, so the three-character limit
		// also applies to the value loaded from the configuration. A longer stored code is refused
		// whole by insertString and leaves the field empty, and saveChanges then rejects it as an
		// incorrect currency.
		textCurrency.setDocument(new JTextFieldLimit(3));
		panelShop.add(textCurrency, "wrap");
		panelShop.add(new JLabel(Configurator.getString("captions.reboot_time")));
		// Without a shop section, the reboot time stays at the default 03:00. "split 2" places the
		// hour and minute spinners in one cell.
		spinRebootHour = new JSpinner(new SpinnerNumberModel(3, 0, 23, 1));
		panelShop.add(spinRebootHour, "split 2");
		spinRebootMinute = new JSpinner(new SpinnerNumberModel(0, 0, 59, 1));
		panelShop.add(spinRebootMinute, "wrap");
		panelShop.add(new JLabel(Configurator.getString("captions.main_banner_count")));
		// The banner count ranges from 0 to 100 and defaults to 10.
		spinBannerCount = new JSpinner(new SpinnerNumberModel(10, 0, 100, 1));
		panelShop.add(spinBannerCount, "wrap");

		JPanel panelMerchant = new JPanel(new MigLayout(""));
		panelMerchant.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), Configurator.getString("captions.merchant")));
		// "wrap" after the merchant panel puts the account panel on a row of its own, spanning
		// both columns.
		add(panelMerchant, "growx, aligny top, wrap");

		panelMerchant.add(new JLabel(Configurator.getString("captions.login")));
		textLogin = new JTextField(20);
		panelMerchant.add(textLogin, "wrap");
		panelMerchant.add(new JLabel(Configurator.getString("captions.password")));
		textPassword = new JPasswordField(20);
		panelMerchant.add(textPassword, "wrap");

		JPanel panelAccount = new JPanel(new MigLayout(""));
		panelAccount.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), Configurator.getString("captions.account")));
		add(panelAccount, "growx, spanx 2");

		panelAccount.add(new JLabel(Configurator.getString("captions.run_mode")));
		comboMode = new JComboBox<>(XmlRunMode.values());
		panelAccount.add(comboMode, "wrap");
		checkAutoShift = new JCheckBox(Configurator.getString("captions.auto_shift"));
		panelAccount.add(checkAutoShift, "spanx 2, wrap");
		checkBasketScenario = new JCheckBox(Configurator.getString("captions.basket_scenario"));
		panelAccount.add(checkBasketScenario, "spanx 2, wrap");
		checkBasketBottom = new JCheckBox(Configurator.getString("captions.basket_bottom"));
		panelAccount.add(checkBasketBottom, "spanx 2, wrap");
		checkFullScreenBasket = new JCheckBox(Configurator.getString("captions.full_screen_basket"));
		panelAccount.add(checkFullScreenBasket, "spanx 2, wrap");
		checkTrustMarket = new JCheckBox(Configurator.getString("captions.trust_market"));
		panelAccount.add(checkTrustMarket, "spanx 2, wrap");
		checkTrustPlusMarket = new JCheckBox(Configurator.getString("captions.trust_plus_market"));
		panelAccount.add(checkTrustPlusMarket, "spanx 2, wrap");
		panelAccount.add(new JLabel(Configurator.getString("captions.fridge_count")));
		// The fridge count ranges from 1 to 16 and defaults to 1.
		spinFridgeCount = new JSpinner(new SpinnerNumberModel(1, 1, 16, 1));
		panelAccount.add(spinFridgeCount, "wrap");

		// The basket scenario is shared with the vending page, which refuses the combination.
		checkBasketScenario.addActionListener(e -> GlobalData.isBasketScenario = checkBasketScenario.isSelected());

		XmlShop shop = config.getShop();
		if (shop != null) {
			textSystemUrl.setText(shop.getSystemUrl());
			spinShopId.setValue(shop.getId());
			spinDeviceId.setValue(shop.getDeviceId());
			textDeviceCode.setText(shop.getDeviceCode());
			// no currency in main.xml: the kiosk's own default, RUB (as CurrencyManager assumes)
			textCurrency.setText(shop.getCurrency() == null ? "RUB" : shop.getCurrency());
			spinRebootHour.setValue(shop.getRebootHour());
			spinRebootMinute.setValue(shop.getRebootMinute());
			spinBannerCount.setValue(shop.getMainBannerCount());
			// shopCurrency is set only when a shop section exists; otherwise it keeps whatever an
			// earlier panel left in it, possibly null.
			shopCurrency = textCurrency.getText();
		} else {
			// Without a shop section, the currency field stays empty, so saving fails until a code
			// is entered.
			textSystemUrl.setText(DEFAULT_SYSTEM_URL);
		}

		// With no merchant section, login and password stay empty, and saveChanges then demands a
		// login.
		if (config.getMerchant() != null) {
			textLogin.setText(config.getMerchant().getLogin());
			textPassword.setText(config.getMerchant().getPassword());
		}

		XmlAccount account = config.getAccount();
		if (account != null) {
			comboMode.setSelectedItem(account.getMode());
			checkAutoShift.setSelected(account.isAutoShift());
			checkBasketScenario.setSelected(account.isBasketScenario());
			checkBasketBottom.setSelected(account.isBasketBottom());
			checkFullScreenBasket.setSelected(account.isFullScreenBasket());
			checkTrustMarket.setSelected(account.isTrustMarket());
			checkTrustPlusMarket.setSelected(account.isTrustPlusMarket());
			spinFridgeCount.setValue(account.getFridgeCount());
		}
		// setSelected does not fire the action listener, so this line is what brings GlobalData in
		// step with the loaded value. The listener then follows later clicks.
		GlobalData.isBasketScenario = checkBasketScenario.isSelected();
	}

	@Override
	protected void saveChanges(XmlConfiguration config) throws ConfigurationException {
		// All checks run before any section is touched, so a refused save leaves the configuration
		// as it was.
		if (textSystemUrl.getText().trim().isEmpty()) {
			throw new ConfigurationException(Configurator.getString("msg.enter_smth", Configurator.getString("captions.system_url")));
		}
		// The code is trimmed and upper-cased, so " rub" is accepted as "RUB".
		// Currency.getInstance throws IllegalArgumentException for an empty or unknown code.
		String currency = textCurrency.getText().trim().toUpperCase();
		try {
			Currency.getInstance(currency);
		} catch (IllegalArgumentException e) {
			throw new ConfigurationException(Configurator.getString("msg.incorrect_currency"));
		}
		if (textLogin.getText().trim().isEmpty()) {
			throw new ConfigurationException(Configurator.getString("msg.enter_smth", Configurator.getString("captions.login")));
		}

		// The loaded section is kept, so the values this page does not show survive the save.
		XmlShop shop = config.getShop() == null ? new XmlShop() : config.getShop();
		// The URL, login and device code are trimmed; the device code may be empty, since it is
		// not checked.
		shop.setSystemUrl(textSystemUrl.getText().trim());
		shop.setId(((Number) spinShopId.getValue()).intValue());
		shop.setDeviceId(((Number) spinDeviceId.getValue()).intValue());
		shop.setDeviceCode(textDeviceCode.getText().trim());
		shop.setCurrency(currency);
		shop.setRebootHour(((Number) spinRebootHour.getValue()).intValue());
		shop.setRebootMinute(((Number) spinRebootMinute.getValue()).intValue());
		shop.setMainBannerCount(((Number) spinBannerCount.getValue()).intValue());
		config.setShop(shop);
		// Updated only after every check has passed, so the device pages compare against the code
		// actually written.
		shopCurrency = currency;

		XmlMerchant merchant = config.getMerchant() == null ? new XmlMerchant() : config.getMerchant();
		merchant.setLogin(textLogin.getText().trim());
		// Unlike the login, the password is stored untrimmed, exactly as typed.
		merchant.setPassword(new String(textPassword.getPassword()));
		config.setMerchant(merchant);

		XmlAccount account = config.getAccount() == null ? new XmlAccount() : config.getAccount();
		account.setMode((XmlRunMode) comboMode.getSelectedItem());
		account.setAutoShift(checkAutoShift.isSelected());
		account.setBasketScenario(checkBasketScenario.isSelected());
		account.setBasketBottom(checkBasketBottom.isSelected());
		account.setFullScreenBasket(checkFullScreenBasket.isSelected());
		account.setTrustMarket(checkTrustMarket.isSelected());
		account.setTrustPlusMarket(checkTrustPlusMarket.isSelected());
		account.setFridgeCount(((Number) spinFridgeCount.getValue()).intValue());
		config.setAccount(account);
	}

	/**
	 * Document for a text field that refuses input beyond a number of characters.
	 */
	public static class JTextFieldLimit extends PlainDocument {

		private static final long serialVersionUID = 1L;

		/**
		 * Maximum number of characters the whole document may hold.
		 */
		private final int limit;

		public JTextFieldLimit(int limit) {
			super();
			this.limit = limit;
		}

		@Override
		public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
			// A null insert is ignored rather than failing.
			if (str == null) {
				return;
			}
			// The check counts the existing content plus the new text, and an insert that would
			// pass the limit is dropped whole rather than cut. For example, with limit 3 and "RU"
			// present, inserting "BX" makes 4 characters and adds nothing.
			if (getLength() + str.length() <= limit) {
				super.insertString(offset, str, attr);
			}
		}
	}
}
