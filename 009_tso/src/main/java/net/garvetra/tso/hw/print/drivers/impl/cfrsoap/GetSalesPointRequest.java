/*
 * Request for GetSalesPoint that carries one enterprise id in a CFREnterpriseID element, alongside
 * the inherited credentials.
 */
package net.garvetra.tso.hw.print.drivers.impl.cfrsoap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "GetSalesPoint", namespace = CFRNamespaces.NS_CFR)
@XmlAccessorType(XmlAccessType.FIELD)
public class GetSalesPointRequest extends XmlBaseRequestBody {

	/**
	 * The element name is taken from the field name, so the field must keep this exact spelling.
	 */
	@XmlElement(namespace = CFRNamespaces.NS_CFR)
	private int CFREnterpriseID;

	public GetSalesPointRequest() {
	}

	public GetSalesPointRequest(int cfrEnterpriseId) {
		this.CFREnterpriseID = cfrEnterpriseId;
	}

}
