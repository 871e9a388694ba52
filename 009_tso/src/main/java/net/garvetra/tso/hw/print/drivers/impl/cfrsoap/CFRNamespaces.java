/*
 * Namespace URIs used by the SOAP envelope and payload classes. Interface fields are implicitly
 * public static final.
 */
package net.garvetra.tso.hw.print.drivers.impl.cfrsoap;

public interface CFRNamespaces {
	
	static final String NS_SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String NS_XSD = "http://www.w3.org/2001/XMLSchema";
	static final String NS_XSI = "http://www.w3.org/2001/XMLSchema-instance";
	/**
	 * Namespace of the operation elements and their child elements.
	 */
	static final String NS_CFR = "http://tempuri.org/";
	
}
