/*
 * Root of the main configuration document. JAXB unmarshals a configuration element into this
 * object, which holds one field for each top-level section; callers read the section they need
 * through its getter. Sections not marked required come back null when their element is absent, so
 * callers must null-check those getters before use. Merchant and account are the only sections
 * marked required.
 */
package net.garvetra.tso.config.jaxb.main;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "configuration")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlConfiguration {

	/**
	 * Locale entries are read from locale children inside a single locales wrapper element, not
	 * directly under configuration.
	 */
	@XmlElementWrapper(name = "locales")
	@XmlElement(name = "locale")
	private List<XmlLocale> locales;

	@XmlElement(name = "shop", required = false)
	private XmlShop shop;

	/**
	 * Merchant credentials; see XmlMerchant for how the password is stored.
	 */
	@XmlElement(name = "merchant", required = true)
	private XmlMerchant merchant;

	/**
	 * Run mode and interface options for the session.
	 */
	@XmlElement(name = "account", required = true)
	private XmlAccount account;

	/**
	 * The printer, cashin, acquiring, hopper and coins sections implement XmlDeviceSection and
	 * carry a driver class name.
	 */
	@XmlElement(name = "printer", required = false)
	private XmlPrinter printer;

	@XmlElement(name = "cashin", required = false)
	private XmlCashIn cashIn;

	/**
	 * An absent acquiring element leaves null here, which differs from a present element with
	 * isEnabled false.
	 */
	@XmlElement(name = "acquiring", required = false)
	private XmlAcquiring acquiring;

	@XmlElement(name = "randomizer", required = false)
	private XmlRandomizer randomizer;

	@XmlElement(name = "alcohol", required = false)
	private XmlAlcohol alcohol;
	
	@XmlElement(name = "updates", required = false)
	private XmlUpdates updates;

	@XmlElement(name = "vending", required = false)
	private XmlVendingConfig vending;

	/**
	 * Bound from hopper; its serial settings are optional.
	 */
	@XmlElement(name = "hopper", required = false)
	private XmlHopper hopper;

	/**
	 * The element name coins matches the root name declared on XmlCoinAcceptor.
	 */
	@XmlElement(name = "coins", required = false)
	private XmlCoinAcceptor coins;

	public List<XmlLocale> getLocales() {
		return locales;
	}

	public void setLocales(List<XmlLocale> locales) {
		this.locales = locales;
	}

	public XmlShop getShop() {
		return shop;
	}

	public void setShop(XmlShop shop) {
		this.shop = shop;
	}

	public void setMerchant(XmlMerchant merchant) {
		this.merchant = merchant;
	}

	public XmlMerchant getMerchant() {
		return merchant;
	}

	public XmlAccount getAccount() {
		return account;
	}

	public void setAccount(XmlAccount account) {
		this.account = account;
	}

	public XmlPrinter getPrinter() {
		return printer;
	}

	public XmlCashIn getCashIn() {
		return cashIn;
	}

	public XmlAcquiring getAcquiring() {
		return acquiring;
	}

	public void setPrinter(XmlPrinter printer) {
		this.printer = printer;
	}

	public void setCashIn(XmlCashIn cashIn) {
		this.cashIn = cashIn;
	}

	public void setAcquiring(XmlAcquiring acquiring) {
		this.acquiring = acquiring;
	}

	public XmlRandomizer getRandomizer() {
		return randomizer;
	}

	public void setRandomizer(XmlRandomizer randomizer) {
		this.randomizer = randomizer;
	}

	public void setAlcohol(XmlAlcohol alcohol) {
		this.alcohol = alcohol;
	}

	public XmlAlcohol getAlcohol() {
		return alcohol;
	}

	public XmlUpdates getUpdates() {
		return updates;
	}

	public void setUpdates(XmlUpdates updates) {
		this.updates = updates;
	}

	public XmlVendingConfig getVending() {
		return vending;
	}

	public void setVending(XmlVendingConfig vending) {
		this.vending = vending;
	}

	public XmlHopper getHopper() {
		return hopper;
	}

	public void setHopper(XmlHopper hopper) {
		this.hopper = hopper;
	}

	public XmlCoinAcceptor getCoins() {
		return coins;
	}

	public void setCoins(XmlCoinAcceptor coins) {
		this.coins = coins;
	}
}
