/*
 * Describes a promo offer that JAXB loads from XML through field access: text rows, an offered
 * item, an optional picture and points settings. Every element is optional and starts from an
 * empty string, zero or false, and a missing element leaves that default in place. isEnabled is
 * the only method with logic. It combines the texts, the picture flag and either the picture URL
 * or the offer id into one yes-or-no answer.
 */
package net.garvetra.tso.config.jaxb.main;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "promoOffer")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlPromoOffer {

    @XmlElement(required = false)
    private String headerText = "";

    @XmlElement(required = false)
    private String textRow1 = "";

    @XmlElement(required = false)
    private String textRow2 = "";

    @XmlElement(required = false)
    private String textItemName = "";

    /**
     * The price defaults to BigDecimal.ZERO rather than null, so it can be read without a null
     * check when the element is absent.
     */
    @XmlElement(required = false)
    private BigDecimal textItemPrice = BigDecimal.ZERO;

    @XmlElement(required = false)
    private String textItemOfferId = "";

    @XmlElement(required = false)
    private String pictureUrl = "";

    /**
     * With no name given, the element name comes from the field, so the XML tag is isJustPicture
     * while the accessors are isJustPicture and setJustPicture.
     */
    @XmlElement(required = false)
    private boolean isJustPicture = false;

    @XmlElement(required = false)
    private boolean firstOrderUsePoints = false;

    @XmlElement(required = false)
    private int maxPointsForOrder = 0;

    /**
     * Returns true only when two things hold. At least one of headerText, textRow1 or textRow2
     * must be non-empty. The offer must also have its target: a picture URL in picture-only mode,
     * or an offer id otherwise, because && binds tighter than ||. Example: headerText "Sale",
     * isJustPicture false and an empty textItemOfferId gives false; setting textItemOfferId to
     * "42" makes it true. The string fields must stay non-null, since isEmpty is called on them.
     */
    public boolean isEnabled() {
        return (!headerText.isEmpty() || !textRow1.isEmpty() || !textRow2.isEmpty()) &&
                (isJustPicture && !pictureUrl.isEmpty() || !isJustPicture && !textItemOfferId.isEmpty());
    }

    public String getHeaderText() {
        return headerText;
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }

    public String getTextRow1() {
        return textRow1;
    }

    public void setTextRow1(String textRow1) {
        this.textRow1 = textRow1;
    }

    public String getTextRow2() {
        return textRow2;
    }

    public void setTextRow2(String textRow2) {
        this.textRow2 = textRow2;
    }

    public String getTextItemName() {
        return textItemName;
    }

    public void setTextItemName(String textItemName) {
        this.textItemName = textItemName;
    }

    public BigDecimal getTextItemPrice() {
        return textItemPrice;
    }

    public void setTextItemPrice(BigDecimal textItemPrice) {
        this.textItemPrice = textItemPrice;
    }

    public String getTextItemOfferId() {
        return textItemOfferId;
    }

    public void setTextItemOfferId(String textItemOfferId) {
        this.textItemOfferId = textItemOfferId;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public boolean isJustPicture() {
        return isJustPicture;
    }

    public void setJustPicture(boolean justPicture) {
        isJustPicture = justPicture;
    }

    public boolean isFirstOrderUsePoints() {
        return firstOrderUsePoints;
    }

    public void setFirstOrderUsePoints(boolean firstOrderUsePoints) {
        this.firstOrderUsePoints = firstOrderUsePoints;
    }

    public int getMaxPointsForOrder() {
        return maxPointsForOrder;
    }

    public void setMaxPointsForOrder(int maxPointsForOrder) {
        this.maxPointsForOrder = maxPointsForOrder;
    }
}
