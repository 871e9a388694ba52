/*
 * Maps the yml_catalog root element, which holds one XmlShop and a required date attribute kept as
 * raw text until getCatalogTime parses it.
 */
package net.garvetra.tso.config.jaxb.shop;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="yml_catalog")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlShopCatalog {
	
	@XmlElement
	private XmlShop shop;

	@XmlAttribute(name="date", required=true)
	private String date;
	
	/**
	 * @return the shop
	 */
	public XmlShop getShop() {
		return shop;
	}
	
	
	/**
	 * @param shop the shop to set
	 */
	public void setShop(XmlShop shop) {
		this.shop = shop;
	}

	/**
	 * Parses with the pattern yyyy-MM-dd HH:mm in the default time zone and throws ParseException
	 * on text that does not match; a new formatter is built per call because SimpleDateFormat is
	 * not thread-safe.
	 */
	public Date getCatalogTime() throws ParseException{
		SimpleDateFormat fm=new SimpleDateFormat("yyyy-MM-dd HH:mm");
		return fm.parse(date);
	}

	/**
	 * @return the date
	 */
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	
}
