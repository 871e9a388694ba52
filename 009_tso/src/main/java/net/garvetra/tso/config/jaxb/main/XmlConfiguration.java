/*
 * Holds the whole device configuration as a tree bound by JAXB. Unmarshalling a configuration
 * document fills each field from the child element named in its annotation, and the getters hand
 * those section objects to the rest of the program. With field access JAXB reads and writes the
 * fields directly, so the accessor names (getvGridView, getiBonusExtraConfig and so on) have no
 * effect on the XML. A section with an initializer keeps that default object when its element is
 * absent. A section without one stays null, and callers need to check for that.
 */
package net.garvetra.tso.config.jaxb.main;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The root tag is configuration, and marshalling writes the same tags that unmarshalling reads.
 * Renaming any annotation name therefore breaks existing files in both directions.
 */
@XmlRootElement(name = "configuration")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlConfiguration {
    /**
     * Locales sit inside a single locales wrapper, one locale element per entry. With no
     * initializer, this list is null when the wrapper is missing.
     */
    @XmlElementWrapper(name = "locales")
    @XmlElement(name = "locale")
    private List<XmlLocale> locales;
    @XmlElement(name = "shop", required = false)
    private XmlShop shop;
    /**
     * XmlGridView takes columns and then rows, so the vertical default is 2 columns by 3 rows and
     * the horizontal one below is 2 by 2.
     */
    @XmlElement(name = "vGridView", required = false)
    private XmlGridView vGridView = new XmlGridView(2, 3);
    @XmlElement(name = "hGridView", required = false)
    private XmlGridView hGridView = new XmlGridView(2, 2);
    /**
     * required = true is schema metadata. Plain unmarshalling without a schema does not reject a
     * file that lacks merchant; it just leaves this field null, and the same holds for account.
     */
    @XmlElement(name = "merchant", required = true)
    private XmlMerchant merchant;
    @XmlElement(name = "banner", required = false)
    private XmlCustomBanner banner = new XmlCustomBanner();
    /**
     * This field has only a getter, but with field access JAXB still fills it from randomBanner.
     * It is null when that element is absent.
     */
    @XmlElement(name = "randomBanner", required = false)
    private XmlLibertyBanner randomBanner;
    @XmlElement(name = "account", required = true)
    private XmlAccount account;
    @XmlElement(name = "timers", required = false)
    private XmlTimers timers = new XmlTimers();
    @XmlElement(name = "printer", required = false)
    private XmlPrinter printer;
    /**
     * Here the XML name and the field name differ, as they also do for cups, relays,
     * mainScreenView and iBonusExtraSettings. The file must use the annotation name, not the field
     * name.
     */
    @XmlElement(name = "cashin", required = false)
    private XmlCashIn cashIn;
    @XmlElement(name = "acquiring", required = false)
    private XmlAcquiring acquiring;
    @XmlElement(name = "randomizer", required = false)
    private XmlRandomizer randomizer;
    @XmlElement(name = "alcohol", required = false)
    private XmlAlcohol alcohol;
    @XmlElement(name = "updates", required = false)
    private XmlUpdates updates;
    /**
     * Repeated vending elements with no wrapper each add one entry. Because of the empty-list
     * initializer, a file with none of them yields an empty list rather than null.
     */
    @XmlElement(name = "vending", required = false)
    private List<XmlVendingConfig> vending = new ArrayList<>();
    @XmlElement(name = "commonVending", required = false)
    private XmlCommonVending commonVending = new XmlCommonVending();
    @XmlElement(name = "hopper", required = false)
    private XmlHopper hopper;
    @XmlElement(name = "coins", required = false)
    private XmlCoinAcceptor coins;
    @XmlElement(name = "coffee", required = false)
    private XmlCoffeMachine coffee = new XmlCoffeMachine();
    @XmlElement(name = "tea", required = false)
    private XmlTeaStation tea;
    @XmlElement(name = "cups", required = false)
    private XmlCupsDispenser cupsDispenser = new XmlCupsDispenser();
    @XmlElement(name = "heater", required = false)
    private XmlHeater heater = new XmlHeater();
    @XmlElement(name = "relays", required = false)
    private XmlRelayBlock relayBlock = new XmlRelayBlock();
    /**
     * With no required flag given, this defaults to not required, like the explicit ones.
     * kkmServer and illumination have no initializer and are null when absent, unlike promoOffer
     * and blockerScreenConfig below.
     */
    @XmlElement(name = "kkmServer")
    private XmlKkmServer kkmServer;
    @XmlElement(name = "illumination")
    private XmlIllumination illumination;
    @XmlElement(name = "promoOffer")
    private XmlPromoOffer promoOffer = new XmlPromoOffer();
    @XmlElement(name = "blockerScreenConfig")
    private XmlBlockerScreenConfig blockerScreenConfig = new XmlBlockerScreenConfig();
    @XmlElement(name = "mainScreenView", required = false)
    private XmlMainScreenView xmlMainScreenView = new XmlMainScreenView();
    @XmlElement(name = "cofixSettings", required = false)
    private XmlCofixSettings cofixSettings = new XmlCofixSettings();
    /**
     * Read from iBonusExtraSettings here. The root name declared on the class applies only when
     * that class is itself the document root.
     */
    @XmlElement(name = "iBonusExtraSettings", required = false)
    private XmlIBonusExtraConfig iBonusExtraConfig = new XmlIBonusExtraConfig();
    @XmlElement(name = "webHooks", required = false)
    private XmlWebHooks webHooks = new XmlWebHooks();
    @XmlElement(name = "softDrinks", required = false)
    private XmlSoftDrinks softDrinks = new XmlSoftDrinks();

    /**
     * JAXB instantiates the class through this no-arg constructor before it populates fields, so
     * the field initializers above run first and act as the defaults.
     */
    public XmlConfiguration() {
    }

    public List<XmlLocale> getLocales() {
        return locales;
    }

    /**
     * Stores the caller's list reference as is, so later changes to that list show through
     * getLocales.
     */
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

    public List<XmlVendingConfig> getVending() {
        return vending;
    }

    public void setVending(List<XmlVendingConfig> vending) {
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

    public XmlCoffeMachine getCoffee() {
        return coffee;
    }

    public void setCoffee(XmlCoffeMachine coffee) {
        this.coffee = coffee;
    }

    public XmlTeaStation getTea() {
        return tea;
    }

    public void setTea(XmlTeaStation xmlTeaStation) {
        this.tea = xmlTeaStation;
    }

    public XmlCustomBanner getBanner() {
        return banner;
    }

    public XmlLibertyBanner getRandomBanner() {
        return randomBanner;
    }

    public void setBanner(XmlCustomBanner banner) {
        this.banner = banner;
    }

    public XmlKkmServer getKkmServer() {
        return kkmServer;
    }

    public void setKkmServer(XmlKkmServer xmlKkmServer) {
        this.kkmServer = xmlKkmServer;
    }

    /**
     * The lowercase letter after get/set mirrors the field name. Because of field access, these
     * method names can change without changing the XML format.
     */
    public XmlGridView getvGridView() {
        return vGridView;
    }

    public void setvGridView(XmlGridView vGridView) {
        this.vGridView = vGridView;
    }

    public XmlGridView gethGridView() {
        return hGridView;
    }

    public void sethGridView(XmlGridView hGridView) {
        this.hGridView = hGridView;
    }

    public XmlTimers getTimers() {
        return timers;
    }

    public void setTimers(XmlTimers timers) {
        this.timers = timers;
    }

    public XmlPromoOffer getPromoOffer() {
        return promoOffer;
    }

    public void setPromoOffer(XmlPromoOffer xmlPromoOffer) {
        promoOffer = xmlPromoOffer;
    }

    public XmlBlockerScreenConfig getBlockerScreenConfig() {
        return blockerScreenConfig;
    }

    public void setBlockerScreenConfig(XmlBlockerScreenConfig blockerScreenConfig) {
        this.blockerScreenConfig = blockerScreenConfig;
    }

    public XmlMainScreenView getMainScreenView() {
        return xmlMainScreenView;
    }

    public void setMainScreenView(XmlMainScreenView xmlMainScreenView) {
        this.xmlMainScreenView = xmlMainScreenView;
    }

    public XmlRelayBlock getRelayBlock() {
        return relayBlock;
    }

    public void setRelayBlock(XmlRelayBlock relayBlock) {
        this.relayBlock = relayBlock;
    }

    public XmlHeater getHeater() {
        return heater;
    }

    public void setHeater(XmlHeater heater) {
        this.heater = heater;
    }

    public XmlCupsDispenser getCupsDispenser() {
        return cupsDispenser;
    }

    public void setCupsDispenser(XmlCupsDispenser cupsDispenser) {
        this.cupsDispenser = cupsDispenser;
    }

    public XmlIllumination getIllumination() {
        return illumination;
    }

    public void setIllumination(XmlIllumination illumination) {
        this.illumination = illumination;
    }

    public XmlCofixSettings getCofixSettings() {
        return cofixSettings;
    }

    public void setCofixSettings(XmlCofixSettings xmlCofixSettings) {
        this.cofixSettings = xmlCofixSettings;
    }

    public XmlIBonusExtraConfig getiBonusExtraConfig() {
        return iBonusExtraConfig;
    }

    public void setiBonusExtraConfig(XmlIBonusExtraConfig iBonusExtraConfig) {
        this.iBonusExtraConfig = iBonusExtraConfig;
    }

    public XmlWebHooks getWebHooks() {
        return webHooks;
    }

    public void setWebHooks(XmlWebHooks webHooks) {
        this.webHooks = webHooks;
    }

    public XmlCommonVending getCommonVending() {
        return commonVending;
    }

    public void setCommonVending(XmlCommonVending commonVending) {
        this.commonVending = commonVending;
    }

    public XmlSoftDrinks getSoftDrinks() {
        return softDrinks;
    }

    public void setSoftDrinks(XmlSoftDrinks softDrinks) {
        this.softDrinks = softDrinks;
    }
}
