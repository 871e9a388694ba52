/*
 * Maps the shop element of a catalog document through JAXB field access, so the annotations on the
 * private fields, not the getters, set the XML shape. Currencies, categories and offers each
 * arrive as a list of child elements nested inside their own wrapper element. The optional local
 * delivery cost is kept as a BigDecimal. XmlShopCatalog holds one instance under its shop element,
 * and the setters here only replace references without checking them.
 */
package net.garvetra.tso.config.jaxb.shop;

import java.math.BigDecimal;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="shop")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlShop {
	/**
	 * Each currency element inside the currencies wrapper becomes one entry; categories and offers
	 * below follow the same wrapper pattern.
	 */
	@XmlElementWrapper(name="currencies")
	@XmlElements(value={
			@XmlElement(name="currency")
	})
	private List<XmlCurrency> currencies;
	
	@XmlElementWrapper(name="categories")
	@XmlElements(value={
			@XmlElement(name="category")
	})
	private List<XmlCategory> categories;
	
	/**
	 * Optional, so it stays null when the element is absent; BigDecimal keeps the decimal text
	 * exactly, where a double could round it.
	 */
	@XmlElement(name="local_delivery_cost", required=false)
	private BigDecimal localDeliveryCost;
	
	@XmlElementWrapper(name="offers")
	@XmlElements(value={
			@XmlElement(name="offer")
	})
	private List<XmlOffer> offers;

	/**
	 * @return the currencies
	 */
	public List<XmlCurrency> getCurrencies() {
		return currencies;
	}

	/**
	 * @param currencies the currencies to set
	 */
	public void setCurrencies(List<XmlCurrency> currencies) {
		this.currencies = currencies;
	}

	/**
	 * @return the categories
	 */
	public List<XmlCategory> getCategories() {
		return categories;
	}

	/**
	 * @param categories the categories to set
	 */
	public void setCategories(List<XmlCategory> categories) {
		this.categories = categories;
	}

	/**
	 * @return the offers
	 */
	public List<XmlOffer> getOffers() {
		return offers;
	}

	/**
	 * @param offers the offers to set
	 */
	public void setOffers(List<XmlOffer> offers) {
		this.offers = offers;
	}

	/**
	 * @return the localDeliveryCost
	 */
	public BigDecimal getLocalDeliveryCost() {
		return localDeliveryCost;
	}

	/**
	 * @param localDeliveryCost the localDeliveryCost to set
	 */
	public void setLocalDeliveryCost(BigDecimal localDeliveryCost) {
		this.localDeliveryCost = localDeliveryCost;
	}
}
