package net.garvetra.tso.config.jaxb.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/**
 * One <langString lang="..">text</langString> of an XmlLangSet; lang is null for the fallback
 * text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlLangString {

	@XmlAttribute(name = "lang")
	private String lang;

	@XmlValue
	private String value;

	public String getLang() {
		return lang;
	}

	public String getValue() {
		return value;
	}
}
