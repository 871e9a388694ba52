/*
 * Reads LinkEnterpriseResponse, which holds only a result code besides the inherited ErrorMessage.
 */
package net.garvetra.tso.hw.print.drivers.impl.cfrsoap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "LinkEnterpriseResponse", namespace = "http://tempuri.org/")
public class LinkEnterpriseResponse extends XmlBaseResponseBody {

	/**
	 * Stays 0 if the LinkEnterpriseResult element is missing.
	 */
	@XmlElement(name = "LinkEnterpriseResult", namespace = CFRNamespaces.NS_CFR)
	private int result;

	@Override
	public int getResult() {
		return result;
	}

}
