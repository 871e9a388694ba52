/*
 * One currency entry of the cash-in section: a required code attribute plus repeated recycle and
 * bill child elements, each kept as a plain string in document order.
 */
package net.garvetra.tso.config.jaxb.main;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class XmlCashCurrency {

	@XmlAttribute(name = "code", required = true)
	private String code;

	/**
	 * Each recycle element adds one string; this list is separate from bills.
	 */
	@XmlElement(name = "recycle")
	private List<String> recycled;

	@XmlElement(name = "bill")
	private List<String> bills;

	public String getCode() {
		return code;
	}

	public List<String> getBills() {
		return bills;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setBills(List<String> bills) {
		this.bills = bills;
	}

	public List<String> getRecycled() {
		return recycled;
	}

	public void setRecycled(List<String> recycled) {
		this.recycled = recycled;
	}
}
