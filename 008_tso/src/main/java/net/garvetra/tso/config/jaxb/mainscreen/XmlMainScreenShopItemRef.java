/*
 * JAXB element shopItem for a main-screen tile tied to one offer. All three of its own attributes
 * are optional, so any of them may be null after unmarshalling.
 */
package net.garvetra.tso.config.jaxb.mainscreen;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Tile of one offer, with the price and currency it had when the screen was generated.
 */
@XmlRootElement(name = "shopItem")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlMainScreenShopItemRef extends XmlMainScreenItem {

	@XmlAttribute(name = "offerId")
	private String offerId;

	/**
	 * Bound as a BigDecimal, so an attribute such as price="199.90" keeps both decimals without
	 * binary floating-point rounding.
	 */
	@XmlAttribute(name = "price")
	private BigDecimal price;

	@XmlAttribute(name = "currency")
	private String currency;

	public String getOfferId() {
		return offerId;
	}

	public void setOfferId(String offerId) {
		this.offerId = offerId;
	}

	public BigDecimal getPrice() {
		return price;
	}

	public void setPrice(BigDecimal price) {
		this.price = price;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}
}
