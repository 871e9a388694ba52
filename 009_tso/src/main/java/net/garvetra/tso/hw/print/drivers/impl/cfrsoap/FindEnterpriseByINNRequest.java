/*
 * Request for FindEnterpriseByINN that sends one INN string, in an element of that name in NS_CFR.
 */
package net.garvetra.tso.hw.print.drivers.impl.cfrsoap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "FindEnterpriseByINN", namespace = CFRNamespaces.NS_CFR)
@XmlAccessorType(XmlAccessType.FIELD)
public class FindEnterpriseByINNRequest extends XmlBaseRequestBody {

	/**
	 * The explicit name keeps the element spelled INN while the Java field is lowercase.
	 */
	@XmlElement(name = "INN", namespace = CFRNamespaces.NS_CFR)
	private String inn;
	
	public FindEnterpriseByINNRequest() {
	}
	
	public FindEnterpriseByINNRequest(String inn) {
		this.inn = inn;
	}

}
