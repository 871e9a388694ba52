/*
 * Result of GetSalesPoint: a result code and a list of sales points. Each entry is read from a
 * SalesPoint element nested under one SalesPoints wrapper.
 */
package net.garvetra.tso.hw.print.drivers.impl.cfrsoap;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "GetSalesPointResponse", namespace = "http://tempuri.org/")
public class GetSalesPointResponse extends XmlBaseResponseBody {

	@XmlElement(name = "GetSalesPointResult", namespace = CFRNamespaces.NS_CFR)
	private int result;

	/**
	 * With the wrapper, the XML has the shape SalesPoints holding repeated SalesPoint elements. If
	 * the wrapper is absent, the list stays null rather than empty.
	 */
	@XmlElementWrapper(name="SalesPoints", namespace = CFRNamespaces.NS_CFR)
	@XmlElement(name = "SalesPoint", namespace = CFRNamespaces.NS_CFR)
	private List<SalePoint> salePoints;

	/**
	 * Returns the field itself, not a copy, so changes to the returned list show through this
	 * object.
	 */
	public List<SalePoint> getSalePoints() {
		return salePoints;
	}

	@Override
	public int getResult() {
		return result;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class SalePoint {
		
		@XmlElement(name = "ID", namespace = CFRNamespaces.NS_CFR)
		private int id;
		
		@XmlElement(name = "Name", namespace = CFRNamespaces.NS_CFR)
		private String name;
		
		@XmlElement(name = "Address", namespace = CFRNamespaces.NS_CFR)
		private String address;

		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getAddress() {
			return address;
		}
		
	}
}
