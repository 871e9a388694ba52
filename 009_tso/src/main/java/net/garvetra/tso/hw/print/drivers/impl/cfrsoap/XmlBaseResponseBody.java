/*
 * Base for response payloads. Each subclass supplies its own result element through getResult,
 * while the shared ErrorMessage element is read here.
 */
package net.garvetra.tso.hw.print.drivers.impl.cfrsoap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public abstract class XmlBaseResponseBody {

	/**
	 * Null when the response has no ErrorMessage element.
	 */
	@XmlElement(name = "ErrorMessage", namespace = CFRNamespaces.NS_CFR)
	private String errorMessage;

	public abstract int getResult();

	public String getErrorMessage() {
		return errorMessage;
	}

}
