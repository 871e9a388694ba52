/*
 * Maps a SOAP response envelope with JAXB, reading fields directly: the root Envelope element in
 * the SOAP namespace, whose Body child fills the body field.
 */
package net.garvetra.tso.hw.print.drivers.impl.cfrsoap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * SOAP envelope whose Body holds exactly one response element.
 */
@XmlRootElement(name = "Envelope", namespace = CFRNamespaces.NS_SOAP)
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlResponseEnvelope {

	@XmlElement(name = "Body", namespace = CFRNamespaces.NS_SOAP)
	private XmlResponseBody body;

	/**
	 * Null when the XML held no Body element in the SOAP namespace.
	 */
	public XmlResponseBody getBody() {
		return body;
	}
}
