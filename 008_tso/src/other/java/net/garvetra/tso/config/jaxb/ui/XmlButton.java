package net.garvetra.tso.config.jaxb.ui;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB sets only the attributes that are present. The initial values below are therefore the
 * defaults: centered both ways and icon on top.
 */
@XmlRootElement(name="button")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlButton extends XmlElement {
	
	@XmlAttribute(name="hAlign", required=false)
	private UiHorizontalAlign horizontalAlign=UiHorizontalAlign.center;
	
	@XmlAttribute(name="vAlign", required=false)
	private UiVerticalAlign verticalAlign=UiVerticalAlign.center;
	
	/**
	 * Returned as written. Unlike the icon name, it does not go through the constants resolver.
	 */
	@XmlAttribute(name="font", required=false)
	private String fontName;
	
	/**
	 * Defaults to 0 when the attribute is absent.
	 */
	@XmlAttribute(name="iconGap", required=false)
	private int iconGap;
	
	@XmlAttribute(name="iconPos", required=false)
	private UiIconPosition iconPosition=UiIconPosition.top;
	
	@XmlAttribute(name="icon", required=false)
	private String iconName;
	
	@XmlAttribute(name="text", required=false)
	private String text;

	/**
	 * @return the fontName
	 */
	public String getFontName() {
		return fontName;
	}
	/**
	 * @param fontName the fontName to set
	 */
	public void setFontName(String fontName) {
		this.fontName = fontName;
	}
	/**
	 * @return the iconGap
	 */
	public int getIconGap() {
		return iconGap;
	}
	/**
	 * @param iconGap the iconGap to set
	 */
	public void setIconGap(int iconGap) {
		this.iconGap = iconGap;
	}
	/**
	 * @return the iconPosition
	 */
	public UiIconPosition getIconPosition() {
		return iconPosition;
	}
	/**
	 * @param iconPosition the iconPosition to set
	 */
	public void setIconPosition(UiIconPosition iconPosition) {
		this.iconPosition = iconPosition;
	}
	/**
	 * @return the horizontalAlign
	 */
	public UiHorizontalAlign getHorizontalAlign() {
		return horizontalAlign;
	}
	/**
	 * @param horizontalAlign the horizontalAlign to set
	 */
	public void setHorizontalAlign(UiHorizontalAlign horizontalAlign) {
		this.horizontalAlign = horizontalAlign;
	}
	/**
	 * @return the verticalAlign
	 */
	public UiVerticalAlign getVerticalAlign() {
		return verticalAlign;
	}
	/**
	 * @param verticalAlign the verticalAlign to set
	 */
	public void setVerticalAlign(UiVerticalAlign verticalAlign) {
		this.verticalAlign = verticalAlign;
	}
	/**
	 * @return the iconName
	 */
	public String getIconName() {
		// Resolved on every call. The constants resolver must be set first, or this throws
		// NullPointerException.
		return constantsResolver.applyConstants(iconName);
	}
	/**
	 * @return the text
	 */
	public String getText() {
		return text;
	}
	/**
	 * @param text the text to set
	 */
	public void setText(String text) {
		this.text = text;
	}
	
	
}
