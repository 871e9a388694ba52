/*
 * Holds one state's look for a parent font: colour, style flags, shadow and underline. After
 * unmarshalling it keeps a link to that parent font. getFont builds an AWT Font from the parent's
 * resolved name and height plus this face's bold and italic flags, and caches it. A separate
 * cached font, in the SimSun family, is used when GlobalData.isChinese is set.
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

import net.garvetra.tso.config.app.GlobalData;
import net.garvetra.tso.core.PosConfiguration;

@XmlRootElement(name="face")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlFontFace {
	@XmlAttribute(name="state", required = true)
	private UiState state;
	@XmlAttribute(name="color", required = true)
	private String color;
	@XmlAttribute(name="bold", required = false)
	private Boolean bold;
	@XmlAttribute(name="italic", required = false)
	private Boolean italic;
	@XmlAttribute(name="darkTheme", required = false)
	private String darkTheme;
	@javax.xml.bind.annotation.XmlElement(name="shadow", required = false)
	private XmlFontShadow shadow;
	@javax.xml.bind.annotation.XmlElement(name="underline", required = false)
	private XmlFontUnderline underline;
	
	@XmlTransient
	private Font font;
	@XmlTransient
	private Font chineseFont;
	@XmlTransient
	private XmlFont xmlFont;
	
	public UiState getState() {
		return state;
	}
	public void setState(final UiState state) {
		this.state = state;
	}
	/**
	 * The darkTheme colour is used only when the dark theme is on and that attribute is present.
	 * Both values go through Color.decode, which accepts forms like "#FF0000" and throws
	 * NumberFormatException otherwise.
	 */
	public Color getColor() {
		if(PosConfiguration.isDarkTheme() && darkTheme != null){
			return Color.decode(darkTheme);
		}else{
			return Color.decode(color);
		}
	}
	
	public String getOriginalColor(){
		return this.color;
	}
	
	public void setColor(final String color) {
		this.color = color;
	}
	public boolean isBold() {
		return bold==null?false:bold;
	}
	/**
	 * False is stored as null, so JAXB leaves the attribute out when marshalling. isBold reads
	 * null back as false. setItalic follows the same rule.
	 */
	public void setBold(final boolean bold) {
		this.bold = bold?true:null;
	}
	public boolean isItalic() {
		return italic==null?false:italic;
	}
	public void setItalic(final boolean italic) {
		this.italic = italic?true:null;
	}
	public XmlFontUnderline  getUnderline() {
		return underline;
	}
	public void setUnderline(final XmlFontUnderline underline) {
		this.underline = underline;
	}
	public XmlFontShadow getShadow() {
		return shadow;
	}
	public void setShadow(final XmlFontShadow shadow) {
		this.shadow = shadow;
	}

	/**
	 * JAXB passes the enclosing font element as the parent, and getFont needs it for the name and
	 * height.
	 */
	public void afterUnmarshal( final Unmarshaller u, final Object parent ) {
		xmlFont = (XmlFont) parent;
	}
	/**
	 * Each cache is filled on the first call for its language. Later changes to bold, italic or
	 * the parent font are not picked up while a cached font exists.
	 */
	public Font getFont() {
		if( font != null && !GlobalData.isChinese){
			return font;
		}
		if(chineseFont != null && GlobalData.isChinese){
			return chineseFont;
		}
		int style = Font.PLAIN;
		if( isBold() )
			style |= Font.BOLD;
		if(isItalic())
			style |= Font.ITALIC;
		if(!GlobalData.isChinese)
		{
			font = new Font( xmlFont.getName(), style, xmlFont.getHeight());
			return font;
		}
		chineseFont = new Font( "SimSun", style, xmlFont.getHeight()); 
		return chineseFont;
	}
	public void setFont(final Font font) {
		this.font = font;
	}
	public String getDarkTheme() {
		return darkTheme;
	}
	public void setDarkTheme(final String darkTheme) {
		this.darkTheme = darkTheme;
	}
	@Override
	public String toString() {
		return "XmlFontFace [state=" + state + ", font=" + font + ", xmlFont=" + xmlFont + "]";
	}
}
