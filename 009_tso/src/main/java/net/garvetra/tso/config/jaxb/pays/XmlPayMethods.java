/*
 * Root holder for the payment method elements unmarshalled by JAXB. They are kept in a HashSet, so
 * document order is lost and entries equal by XmlPayMethod.equals collapse into one.
 */
package net.garvetra.tso.config.jaxb.pays;

import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "methods")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlPayMethods {
	@XmlElement(name = "method")
	private Set<XmlPayMethod> methods = new HashSet<XmlPayMethod>();

	public Set<XmlPayMethod> getMethods() {
		return methods;
	}
}
