/*
 * Base for all request payloads. It holds the UserName, Password and ConsumerServicesID elements
 * that each request sends, plus an xmlns attribute preset to NS_CFR. Subclasses add their own
 * elements, and the credentials are set through the setters after construction.
 */
package net.garvetra.tso.hw.print.drivers.impl.cfrsoap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class XmlBaseRequestBody {

	/**
	 * Initialized when the object is created, so every request carries this attribute without the
	 * caller setting it.
	 */
	@XmlAttribute(name = "xmlns")
	private String xmlns = CFRNamespaces.NS_CFR;

	@XmlElement(namespace = CFRNamespaces.NS_CFR)
	private String UserName;

	@XmlElement(namespace = CFRNamespaces.NS_CFR)
	private String Password;

	/**
	 * Stays 0 unless setConsumerServicesID is called.
	 */
	@XmlElement(namespace = CFRNamespaces.NS_CFR)
	private int ConsumerServicesID;

	public String getUserName() {
		return UserName;
	}

	public void setUserName(String userName) {
		UserName = userName;
	}

	public String getPassword() {
		return Password;
	}

	public void setPassword(String password) {
		Password = password;
	}

	public int getConsumerServicesID() {
		return ConsumerServicesID;
	}

	public void setConsumerServicesID(int consumerServicesID) {
		ConsumerServicesID = consumerServicesID;
	}

}
