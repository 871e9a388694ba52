/*
 * Maps the commonVending element: flags that choose how the item and shop screens are shown, five
 * display texts, and a minimum amount. All of them are child elements. Each text has a fixed
 * Russian-language default that applies when its element is missing. The flags have no
 * initialisers and fall back to Java's false. The bean keeps no state beyond these fields, and no
 * accessor combines or derives values; each getter returns its field unchanged.
 */
package net.garvetra.tso.config.jaxb.main;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "commonVending")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class XmlCommonVending {
    /**
     * This is declared required but is a primitive boolean, so without schema validation a missing
     * element simply reads as false.
     */
    @XmlElement(name = "showItemScreen", required = true)
    private boolean showItemScreen;
    /**
     * The field is named shopWindowMode but is bound to the element shopViewMode, so configuration
     * files must use shopViewMode. Renaming the field leaves the XML unchanged; only editing the
     * name attribute changes it.
     */
    @XmlElement(name = "shopViewMode", required = false)
    private boolean shopWindowMode;
    @XmlElement(name = "extraShopWindowMode", required = false)
    private boolean extraShopWindowMode;
    /**
     * These five strings are plain display texts with defaults; each can be replaced separately
     * through its own element without affecting the others.
     */
    @XmlElement(name = "webHookNewOnlineOrder", required = false)
    private String webHookNewOnlineOrder = "Оповестить о новом онлайн-заказе";
    @XmlElement(name = "webHookOnlineHelp", required = false)
    private String webHookOnlineHelp = "Запросить онлайн-консультацию";
    @XmlElement(name = "howToReturnGoods", required = false)
    private String howToReturnGoods = "Как вернуть товар в ячейку";
    @XmlElement(name = "howToBuyOnline", required = false)
    private String howToBuyOnline = "Как купить товар онлайн";
    @XmlElement(name = "howToChooseOther", required = false)
    private String howToChooseOther = "Как вернуть товар в ячейку и выбрать другой";
    /**
     * This is a boxed Integer with a default of 500, while XmlAccount keeps its own minAmount as a
     * primitive double with the same default. If setMinAmount is passed null, any caller that
     * unboxes getMinAmount will throw a NullPointerException.
     */
    @XmlElement(name = "minAmount", required = false)
    private Integer minAmount = 500;

    public boolean isShowItemScreen() {
        return showItemScreen;
    }

    public void setShowItemScreen(boolean showItemScreen) {
        this.showItemScreen = showItemScreen;
    }

    public boolean isExtraShopWindowMode() {
        return extraShopWindowMode;
    }

    public void setExtraShopWindowMode(boolean extraShopWindowMode) {
        this.extraShopWindowMode = extraShopWindowMode;
    }

    public String getWebHookNewOnlineOrder() {
        return webHookNewOnlineOrder;
    }

    public String getWebHookOnlineHelp() {
        return webHookOnlineHelp;
    }

    public String getHowToReturnGoods() {
        return howToReturnGoods;
    }

    public String getHowToBuyOnline() {
        return howToBuyOnline;
    }

    public String getHowToChooseOther() {
        return howToChooseOther;
    }

    public void setWebHookNewOnlineOrder(String webHookNewOnlineOrder) {
        this.webHookNewOnlineOrder = webHookNewOnlineOrder;
    }

    public void setWebHookOnlineHelp(String webHookOnlineHelp) {
        this.webHookOnlineHelp = webHookOnlineHelp;
    }

    public void setHowToReturnGoods(String howToReturnGoods) {
        this.howToReturnGoods = howToReturnGoods;
    }

    public void setHowToBuyOnline(String howToBuyOnline) {
        this.howToBuyOnline = howToBuyOnline;
    }

    public void setHowToChooseOther(String howToChooseOther) {
        this.howToChooseOther = howToChooseOther;
    }

    public boolean isShopWindowMode() {
        return shopWindowMode;
    }

    public void setShopWindowMode(boolean shopWindowMode) {
        this.shopWindowMode = shopWindowMode;
    }

    public Integer getMinAmount() {
        return minAmount;
    }

    public void setMinAmount(Integer minAmount) {
        this.minAmount = minAmount;
    }
}
