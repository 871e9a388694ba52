/*
 * Maps an htmlPanel element, adding an optional background color and a font name to the inherited
 * XmlScrollPanel mapping.
 */
package net.garvetra.tso.config.jaxb.ui;

import java.awt.Color;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="htmlPanel")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlHtmlPanel extends XmlScrollPanel {
	
	@XmlAttribute(name="htmlBackground")
	private String htmlBackground;
	
	@XmlAttribute(name="font", required=false)
	private String fontName;

	/**
	 * Returns null when the attribute is absent; otherwise it decodes the text on every call, and
	 * bad text throws NumberFormatException.
	 */
	public Color getHtmlBackground() {
		return htmlBackground==null ? null : Color.decode(htmlBackground);
	}

	public String getFontName() {
		return fontName;
	}
}
