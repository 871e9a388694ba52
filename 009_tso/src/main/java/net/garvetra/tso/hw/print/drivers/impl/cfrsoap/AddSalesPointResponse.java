/*
 * Reads the AddSalesPointResponse element: a result code, the enterprise and sales point ids the
 * service assigns, and the ErrorMessage inherited from the base class.
 */
package net.garvetra.tso.hw.print.drivers.impl.cfrsoap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The root namespace literal is the same value as NS_CFR.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "AddSalesPointResponse", namespace = "http://tempuri.org/")
public class AddSalesPointResponse extends XmlBaseResponseBody {

	/**
	 * An int element that is absent keeps its default, so a missing id reads as 0.
	 */
	@XmlElement(name = "AddSalesPointResult", namespace = CFRNamespaces.NS_CFR)
	private int result;

	@XmlElement(name = "CFREnterpriseID", namespace = CFRNamespaces.NS_CFR)
	private int enterpriseId;

	@XmlElement(name = "CFRSalesPointID", namespace = CFRNamespaces.NS_CFR)
	private int pointId;

	@Override
	public int getResult() {
		return result;
	}

	public int getEnterpriseId() {
		return enterpriseId;
	}

	public int getPointId() {
		return pointId;
	}
	
}
