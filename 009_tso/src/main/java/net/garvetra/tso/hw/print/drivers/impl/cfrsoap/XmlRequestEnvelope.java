/*
 * Outermost element of an outgoing request: a SOAP Envelope in NS_SOAP that wraps a Body holding
 * the operation payload.
 */
package net.garvetra.tso.hw.print.drivers.impl.cfrsoap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Envelope", namespace = CFRNamespaces.NS_SOAP)
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlRequestEnvelope {

	/**
	 * If body is null, the Body element is left out.
	 */
	@XmlElement(name = "Body", namespace = CFRNamespaces.NS_SOAP)
	private XmlRequestBody body;

	public XmlRequestEnvelope() {
	}

	public XmlRequestEnvelope(XmlRequestBody body) {
		this.body = body;
	}

	public void setBody(XmlRequestBody body) {
		this.body = body;
	}

	public XmlRequestBody getBody() {
		return body;
	}
}
