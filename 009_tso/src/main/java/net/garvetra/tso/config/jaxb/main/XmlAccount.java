/*
 * JAXB maps the account element of the configuration XML onto this bean. It sets the fields
 * directly because field access is declared, so the getters and setters only serve application
 * code after unmarshalling. JAXB leaves a field alone when its attribute or element is missing, so
 * the field initialisers below act as the defaults. Some settings are attributes of account and
 * others are child elements, so moving one from one kind to the other changes the accepted file
 * format. Only isScreenKeyboard works out its value when read, falling back to a choice based on
 * mode.
 */
package net.garvetra.tso.config.jaxb.main;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "account")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class XmlAccount {
    /**
     * Declared required and given no initialiser, so if unmarshalling runs without schema
     * validation and the attribute is missing, this stays null; the == checks in isScreenKeyboard
     * then just yield false.
     */
    @XmlAttribute(name = "mode", required = true)
    private XmlRunMode mode;
    @XmlAttribute(name = "isTrustMarket", required = false)
    private boolean isTrustMarket = false;
    @XmlAttribute(name = "isTrustPlusMarket", required = false)
    private boolean isTrustPlusMarket = false;
    @XmlAttribute(name = "fridgeCount", required = false)
    private int fridgeCount = 1;
    @XmlAttribute(name = "minAmount", required = false)
    private double minAmount = 500;
    /**
     * Unlike its attribute neighbours this is a child element, so the file has to carry it as
     * nested text, for example <authAndCandel>true</authAndCandel>, not as an attribute of
     * account.
     */
    @XmlElement(name = "authAndCandel", required = false)
    private boolean authAndCandel = false;
    @XmlAttribute(name = "basketScenario")
    private boolean basketScenario = false;
    @XmlAttribute(name = "fullScreenBasket")
    private boolean fullScreenBasket = false;
    @XmlAttribute(name = "enabledPartyBarcode")
    private boolean enabledPartyBarcode = false;
    @XmlAttribute(name = "partialBarcodeCount")
    private int partialBarcodeCount = 0;
    /**
     * This element has no default, so getServicePassword returns null when it is missing.
     */
    @XmlElement(name = "servicePassword")
    private String servicePassword;
    /**
     * There is no initialiser, so this takes Java's primitive default of false when the attribute
     * is missing.
     */
    @XmlAttribute(name = "autoShift", required = false)
    private boolean autoShift;
    /**
     * The Boolean is boxed on purpose: null means not configured, and that is what lets
     * isScreenKeyboard fall back to a mode-based choice. A primitive here would remove that
     * fallback.
     */
    @XmlAttribute(name = "screenKeyboard")
    private Boolean screenKeyboard;
    @XmlAttribute(name = "isBasketBottom")
    private boolean isBasketBottom = false;
    @XmlElement(name = "isClientCardIdUse", required = false)
    private boolean isClientCardIdUse = false;
    /**
     * This default agrees with the mask below, since the pattern ^\d{12}$ accepts exactly 12
     * digits. The backslash is doubled only because of Java string literal escaping.
     */
    @XmlElement(name = "clientCardIdLength", required = false)
    private int clientCardIdLength = 12;
    @XmlElement(name = "clientCardIdMask", required = false)
    private String clientCardIdMask = "^\\d{12}$";

    @XmlElement(name = "useTypingForCount", required = false)
    private boolean useTypingForCount = false;
    @XmlElement(name = "useStrongFilter", required = false)
    private boolean useStrongFilter = false;
    @XmlElement(name = "paymentButtonName", required = false)
    private String paymentButtonName = "Online";
    @XmlElement(name = "useOnlineMethod", required = false)
    private boolean useOnlineMethod = false;
    @XmlElement(name = "useOwnLogoForQR", required = false)
    private boolean useOwnLogoForQR = false;
    @XmlElement(name = "ownLogoQRPath", required = false)
    private String ownLogoQRPath = "";
    /**
     * This defaults to true, unlike most flags here, so if the element is missing the scanner
     * setting stays on.
     */
    @XmlElement(name = "isUseScanner", required = false)
    private boolean isUseScanner = true;
    @XmlElement(name = "maxBonusPayAmount", required = false)
    private int maxBonusPayAmount = 50;
    /**
     * This shares the BarcodeReaderMode enum with shopItemClickMode, but the two defaults differ:
     * addToBasket here and openItem there.
     */
    @XmlAttribute(name = "barcodeReaderMode", required = false)
    private BarcodeReaderMode barcodeReaderMode = BarcodeReaderMode.addToBasket;

    @XmlAttribute(name = "shopItemClickMode", required = false)
    private BarcodeReaderMode shopItemClickMode = BarcodeReaderMode.openItem;

    public XmlRunMode getMode() {
        return mode;
    }

    public void setMode(XmlRunMode mode) {
        this.mode = mode;
    }

    public boolean isBasketScenario() {
        return basketScenario;
    }

    public void setBasketScenario(boolean basketScenario) {
        this.basketScenario = basketScenario;
    }

    public String getServicePassword() {
        return servicePassword;
    }

    public void setServicePassword(String servicePassword) {
        this.servicePassword = servicePassword;
    }

    public boolean isAutoShift() {
        return autoShift;
    }

    public void setAutoShift(boolean autoShift) {
        this.autoShift = autoShift;
    }

    public BarcodeReaderMode getBarcodeReaderMode() {
        return barcodeReaderMode;
    }

    public void setBarcodeReaderMode(BarcodeReaderMode barcodeReaderMode) {
        this.barcodeReaderMode = barcodeReaderMode;
    }

    /**
     * The ternary binds more loosely than ||, so the whole || chain is the fallback branch. An
     * explicit value always wins. Otherwise the result is true only for kiosk, coffeemachine or
     * vending. Examples: with no attribute and mode kiosk the result is true; with
     * screenKeyboard="false" and mode kiosk it is false; with no attribute and a null mode it is
     * false.
     */
    public boolean isScreenKeyboard() {
        return screenKeyboard != null ? screenKeyboard : mode == XmlRunMode.kiosk
                || mode == XmlRunMode.coffeemachine
                || mode == XmlRunMode.vending;
    }

    /**
     * The parameter is a primitive, so after any call the field is non-null and the mode fallback
     * in isScreenKeyboard stops applying; this setter cannot put back the unconfigured state.
     */
    public void setScreenKeyboard(boolean screenKeyboard) {
        this.screenKeyboard = screenKeyboard;
    }

    public boolean isFullScreenBasket() {
        return fullScreenBasket;
    }

    public void setFullScreenBasket(boolean fullScreenBasket) {
        this.fullScreenBasket = fullScreenBasket;
    }

    public boolean isBasketBottom() {
        return isBasketBottom;
    }

    /**
     * This setter writes the is-prefixed field directly. Because JAXB binds fields, the accessor
     * names have no effect on the XML names.
     */
    public void setBasketBottom(boolean basketBottom) {
        isBasketBottom = basketBottom;
    }

    public BarcodeReaderMode getShopItemClickMode() {
        return shopItemClickMode;
    }

    public void setShopItemClickMode(BarcodeReaderMode shopItemClickMode) {
        this.shopItemClickMode = shopItemClickMode;
    }

    public boolean isEnabledPartyBarcode() {
        return enabledPartyBarcode;
    }

    public void setEnabledPartyBarcode(boolean enabledPartyBarcode) {
        this.enabledPartyBarcode = enabledPartyBarcode;
    }

    public int getPartialBarcodeCount() {
        return partialBarcodeCount;
    }

    public void setPartialBarcodeCount(int partialBarcodeCount) {
        this.partialBarcodeCount = partialBarcodeCount;
    }

    public boolean isClientCardIdUse() {
        return isClientCardIdUse;
    }

    public void setClientCardIdUse(boolean clientCardIdUse) {
        isClientCardIdUse = clientCardIdUse;
    }

    public int getClientCardIdLength() {
        return clientCardIdLength;
    }

    public void setClientCardIdLength(int clientCardIdLength) {
        this.clientCardIdLength = clientCardIdLength;
    }

    public String getClientCardIdMask() {
        return clientCardIdMask;
    }

    public void setClientCardIdMask(String clientCardIdMask) {
        this.clientCardIdMask = clientCardIdMask;
    }

    public boolean isTrustMarket() {
        return isTrustMarket;
    }

    public void setTrustMarket(boolean trustMarket) {
        isTrustMarket = trustMarket;
    }

    public boolean isTrustPlusMarket() {
        return isTrustPlusMarket;
    }

    public void setTrustPlusMarket(boolean trustPlusMarket) {
        isTrustPlusMarket = trustPlusMarket;
    }

    public int getFridgeCount() {
        return fridgeCount;
    }

    public void setFridgeCount(int fridgeCount) {
        this.fridgeCount = fridgeCount;
    }

    public double getMinAmount() {
        return minAmount;
    }

    public void setMinAmount(double minAmount) {
        this.minAmount = minAmount;
    }

    public int getMaxBonusPayAmount() {
        return maxBonusPayAmount;
    }

    public void setMaxBonusPayAmount(int maxBonusPayAmount) {
        this.maxBonusPayAmount = maxBonusPayAmount;
    }

    public boolean isUseTypingForCount() {
        return useTypingForCount;
    }

    public void setUseTypingForCount(boolean useTypingForCount) {
        this.useTypingForCount = useTypingForCount;
    }

    public boolean isAuthAndCandel() {
        return authAndCandel;
    }

    public boolean isUseStrongFilter() {
        return useStrongFilter;
    }

    public void setUseStrongFilter(boolean useStrongFilter) {
        this.useStrongFilter = useStrongFilter;
    }

    public void setAuthAndCandel(boolean authAndCandel) {
        this.authAndCandel = authAndCandel;
    }

    public boolean isUseScanner() {
        return isUseScanner;
    }

    public void setUseScanner(boolean useScanner) {
        isUseScanner = useScanner;
    }

    public String getPaymentButtonName() {
        return paymentButtonName;
    }

    public void setPaymentButtonName(String paymentButtonName) {
        this.paymentButtonName = paymentButtonName;
    }

    public boolean isUseOnlineMethod() {
        return useOnlineMethod;
    }

    public void setUseOnlineMethod(boolean useOnlineMethod) {
        this.useOnlineMethod = useOnlineMethod;
    }

    public boolean isUseOwnLogoForQR() {
        return useOwnLogoForQR;
    }

    public String getOwnLogoQRPath() {
        return ownLogoQRPath;
    }

    public void setUseOwnLogoForQR(boolean useOwnLogoForQR) {
        this.useOwnLogoForQR = useOwnLogoForQR;
    }

    public void setOwnLogoQRPath(String ownLogoQRPath) {
        this.ownLogoQRPath = ownLogoQRPath;
    }
}
