/*
 * Request for LinkSalesPoint that pairs the service's sales point id with the caller's own sales
 * point id.
 */
package net.garvetra.tso.hw.print.drivers.impl.cfrsoap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "LinkSalesPoint", namespace = CFRNamespaces.NS_CFR)
@XmlAccessorType(XmlAccessType.FIELD)
public class LinkSalesPointRequest extends XmlBaseRequestBody {

	@XmlElement(namespace = CFRNamespaces.NS_CFR)
	private int CFRSalesPointID;
	@XmlElement(namespace = CFRNamespaces.NS_CFR)
	private int ConsumerSalesPointID;

	public LinkSalesPointRequest() {
		
	}
	
	/**
	 * The service id comes first and the caller's id second, the same order as in
	 * LinkEnterpriseRequest.
	 */
	public LinkSalesPointRequest(int cfrPointId, int iretailPointId) {
		this.CFRSalesPointID = cfrPointId;
		this.ConsumerSalesPointID = iretailPointId;
	}
	
}
