/*
 * Holds the text and amount for a QR promotion screen, bound from XML. Every field is optional and
 * has a default, so a missing element falls back to the built-in link, text rows and a zero gift.
 */
package net.garvetra.tso.config.jaxb.main;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The root name promoOffer matters only when this class is the document root. When nested in
 * XmlConfiguration, it is read from iBonusExtraSettings instead.
 */
@XmlRootElement(name = "promoOffer")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlIBonusExtraConfig {
    @XmlElement(required = false)
    private String urlForQRText = "https://coffee.i-bonus.me/promo/1";
    @XmlElement(required = false)
    private String textBlock1Row1 = "отсканируйте";
    @XmlElement(required = false)
    private String textBlock1Row2 = "qr-код вашей карты";
    /**
     * This default and the next each hold one %s specifier, so replacement text meant for
     * String.format should keep exactly one.
     */
    @XmlElement(required = false)
    private String textBlock2Row1 = "дарим %s";
    @XmlElement(required = false)
    private String textBlock2Row2 = "%s кешбек";
    @XmlElement(required = false)
    private double gift = 0.0;

    public XmlIBonusExtraConfig() {
    }

    public String getUrlForQRText() {
        return urlForQRText;
    }

    public void setUrlForQRText(String urlForQRText) {
        this.urlForQRText = urlForQRText;
    }

    public String getTextBlock1Row1() {
        return textBlock1Row1;
    }

    public void setTextBlock1Row1(String textBlock1Row1) {
        this.textBlock1Row1 = textBlock1Row1;
    }

    public String getTextBlock1Row2() {
        return textBlock1Row2;
    }

    public void setTextBlock1Row2(String textBlock1Row2) {
        this.textBlock1Row2 = textBlock1Row2;
    }

    public String getTextBlock2Row1() {
        return textBlock2Row1;
    }

    public void setTextBlock2Row1(String textBlock2Row1) {
        this.textBlock2Row1 = textBlock2Row1;
    }

    public String getTextBlock2Row2() {
        return textBlock2Row2;
    }

    public void setTextBlock2Row2(String textBlock2Row2) {
        this.textBlock2Row2 = textBlock2Row2;
    }

    public double getGift() {
        return gift;
    }

    public void setGift(double gift) {
        this.gift = gift;
    }
}
