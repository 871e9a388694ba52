/*
 * Request for LinkEnterprise that pairs the service's enterprise id with the caller's own
 * enterprise id.
 */
package net.garvetra.tso.hw.print.drivers.impl.cfrsoap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "LinkEnterprise", namespace = CFRNamespaces.NS_CFR)
@XmlAccessorType(XmlAccessType.FIELD)
public class LinkEnterpriseRequest extends XmlBaseRequestBody {

	/**
	 * The field names double as element names, so they must stay as written.
	 */
	@XmlElement(namespace = CFRNamespaces.NS_CFR)
	private int CFREnterpriseID;

	@XmlElement(namespace = CFRNamespaces.NS_CFR)
	private int ConsumerEnterpriseID;

	public LinkEnterpriseRequest() {
	}

	/**
	 * The service id comes first and the caller's id second. Swapping the arguments would put each
	 * id in the other element.
	 */
	public LinkEnterpriseRequest(int cfrEnterpriseId, int iretailEnterpriseId) {
		this.CFREnterpriseID = cfrEnterpriseId;
		this.ConsumerEnterpriseID = iretailEnterpriseId;
	}

}
