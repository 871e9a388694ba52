/*
 * Describes how a font looks in one UI state: its color, bold and italic flags, and optional
 * shadow and underline children. afterUnmarshal links each face to its enclosing XmlFont. getFont
 * combines the face's style with that font's resolved name and height, then caches the AWT Font it
 * builds.
 */
package net.garvetra.tso.config.jaxb.ui;

import java.awt.Color;
import java.awt.Font;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name="face")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlFontFace {
	
	@XmlAttribute(name="state",required=true)
	private UiState state;
	
	@XmlAttribute(name="color", required=true)
	private String color;
	
	/**
	 * Null means false. setBold and setItalic store null rather than false, so a false flag writes
	 * no attribute when marshalled.
	 */
	@XmlAttribute(name="bold", required=false)
	private Boolean bold;
	
	@XmlAttribute(name="italic", required=false)
	private Boolean italic;
	
	@javax.xml.bind.annotation.XmlElement(name="shadow", required=false)
	private XmlFontShadow shadow;
	
	@javax.xml.bind.annotation.XmlElement(name="underline", required=false)
	private XmlFontUnderline underline;
	
	@XmlTransient
	private Font font;
	
	@XmlTransient
	private XmlFont xmlFont;
	
	public UiState getState() {
		return state;
	}
	public void setState(UiState state) {
		this.state = state;
	}
	
	public Color getColor() {
		return Color.decode(color);
	}
	
	public String getOriginalColor() {
		return color;
	}
	public void setColor(String color) {
		this.color = color;
	}
	public boolean isBold() {
		return bold==null ? false : bold.booleanValue();
	}
	
	public void setBold(boolean bold) {
		this.bold=bold?true:null;
	}
	
	public boolean isItalic() {
		return italic==null ? false : italic.booleanValue();
	}
	
	public void setItalic(boolean italic) {
		this.italic=italic ? true : null;
	}
	
	public XmlFontUnderline getUnderline() {
		return underline;
	}
	public void setUnderline(XmlFontUnderline underline) {
		this.underline = underline;
	}
	public XmlFontShadow getShadow() {
		return shadow;
	}
	public void setShadow(XmlFontShadow shadow) {
		this.shadow = shadow;
	}

	@SuppressWarnings("unused")
	public void afterUnmarshal(Unmarshaller u, Object parent) {
		// The cast requires an XmlFont parent. A face read inside any other element throws
		// ClassCastException. A face read as the root gets a null parent, so getFont has no font
		// to take a name or height from.
		xmlFont=(XmlFont)parent;
	}

	/**
	 * The style bits match Font.BOLD (1) and Font.ITALIC (2), so bold plus italic gives 3. The
	 * result is cached, so later changes to the flags, name or height are ignored until setFont
	 * replaces or clears the cache.
	 */
	public Font getFont() {
		if(font!=null){
			return font;
		}
		int style=0;
		if (isBold())
			style|=0x01;
		if (isItalic())
			style|=0x02;
		font=new Font(xmlFont.getName(), style, xmlFont.getHeight());
		return font;
	}

	public void setFont(Font font) {
		this.font = font;
	}
	
}
