/*
 * Request payload for the AddSalesPoint operation. JAXB writes it as an AddSalesPoint element in
 * NS_CFR, with four child elements holding two ids and the sales point's name and address. It also
 * carries the credential elements inherited from XmlBaseRequestBody.
 */
package net.garvetra.tso.hw.print.drivers.impl.cfrsoap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "AddSalesPoint", namespace = CFRNamespaces.NS_CFR)
@XmlAccessorType(XmlAccessType.FIELD)
public class AddSalesPointRequest extends XmlBaseRequestBody {

	/**
	 * No name is given, so the element name is the field name exactly as written; renaming or
	 * recasing a field changes the XML that is sent.
	 */
	@XmlElement(namespace = CFRNamespaces.NS_CFR)
	private int ConsumerEnterpriseID;

	@XmlElement(namespace = CFRNamespaces.NS_CFR)
	private int ConsumerSalesPointID;

	@XmlElement(namespace = CFRNamespaces.NS_CFR)
	private String SalesPointName;

	@XmlElement(namespace = CFRNamespaces.NS_CFR)
	private String SalesPointAddress;

	/**
	 * JAXB needs a no-argument constructor to create the object.
	 */
	public AddSalesPointRequest() {
	}

	/**
	 * Copies the caller's own enterprise and sales point ids into the Consumer elements.
	 * Credentials are not set here and must be set through the inherited setters.
	 */
	public AddSalesPointRequest(int iretailEnterpiseId, int iretailSalePointId, String salePointName,
			String salePointAddress) {
		this.ConsumerEnterpriseID = iretailEnterpiseId;
		this.ConsumerSalesPointID = iretailSalePointId;
		this.SalesPointName = salePointName;
		this.SalesPointAddress = salePointAddress;
	}

}
