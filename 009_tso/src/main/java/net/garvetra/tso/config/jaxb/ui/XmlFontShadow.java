package net.garvetra.tso.config.jaxb.ui;

import java.awt.Color;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Text shadow of a face: drawn first in color, shifted by ofsX and ofsY pixels.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlFontShadow {

	@XmlAttribute(name="color", required=true)
	private String color;

	@XmlAttribute(name="ofsX", required=false)
	private int ofsX=1;

	@XmlAttribute(name="ofsY", required=false)
	private int ofsY=1;

	public Color getColor() {
		return Color.decode(color);
	}

	public int getOfsX() {
		return ofsX;
	}

	public int getOfsY() {
		return ofsY;
	}
}
