/*
 * Binds the `textField` element: label attributes plus default text, a password flag and a
 * character width.
 */
package net.garvetra.tso.config.jaxb.ui;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="textField")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlTextField extends XmlLabel { 
		
	/**
	 * Without a `name`, JAXB uses the field name, so the attribute is `defaultText`.
	 */
	@XmlAttribute
	private String defaultText;

	@XmlAttribute(name="password", required=false)
	private boolean password;
	
	/**
	 * Stays 14 when the attribute is absent; JAXB overwrites it only if the attribute is present.
	 */
	@XmlAttribute
	private int chars = 14;
	
	
	public String getDefaultText() {
		return defaultText;
	}
	
	public void setDefaultText(String string) {
		defaultText = string;
	}

	public boolean isPassword() {
		return password;
	}

	public int getChars() {
		return chars;
	}

}
