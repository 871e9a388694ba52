/*
 * Maps the underline child of a font face, with optional color, width and descent. When no color
 * is given, getColor falls back to the enclosing face's color, which is copied in afterUnmarshal.
 */
package net.garvetra.tso.config.jaxb.ui;

import java.awt.Color;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

@XmlAccessorType(XmlAccessType.FIELD)
public class XmlFontUnderline {
	
	@XmlAttribute(name="color", required=false)
	private String color;
	
	@XmlAttribute(name="width", required=false)
	private int width=1;
	
	@XmlAttribute(name="descent", required=false)
	private int descent=0;
	
	@XmlTransient
	private Color faceColor;
	
	/**
	 * Decodes the text on every call, so #FF0000 gives red; text that Color.decode rejects throws
	 * NumberFormatException.
	 */
	public Color getColor() {
		return color==null ? faceColor : Color.decode(color);
	}
	
	public void setColor(String color) {
		this.color = color;
	}
	
	public int getWidth() {
		return width;
	}
	
	public void setWidth(int width) {
		this.width = width;
	}
	
	public int getDescent() {
		return descent;
	}
	
	public void setDescent(int descent) {
		this.descent = descent;
	}
	
	/**
	 * Copies the face's color once. When the parent is anything other than a face, faceColor stays
	 * null, so getColor then returns null.
	 */
	@SuppressWarnings("unused")
	public void afterUnmarshal(Unmarshaller u, Object parent) {
		if (parent instanceof XmlFontFace){
			this.faceColor=((XmlFontFace)parent).getColor();
		}
	}
}
