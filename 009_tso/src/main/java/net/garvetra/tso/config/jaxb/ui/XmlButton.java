/*
 * Binds the attributes of a button element in the UI scheme through JAXB field access. The field
 * initialisers give the defaults that apply when an attribute is absent: both alignments centred,
 * icon on top, visible, enabled, empty border and an icon gap of 0. Only the icon name passes
 * through the inherited constants resolver. Font name, text and border are returned exactly as
 * written. The icon name has no setter and so comes only from the XML.
 */
package net.garvetra.tso.config.jaxb.ui;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "button")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlButton extends XmlElement{
	@XmlAttribute(name="hAlign", required = false)
	private UiHorizontalAlign horizontalAlign = UiHorizontalAlign.center;
	@XmlAttribute(name="vAlign", required = false)
	private UiVerticalAlign verticalAlign = UiVerticalAlign.center;
	@XmlAttribute(name = "font", required = false)
	private String fontName;
	@XmlAttribute(name = "iconGap", required = false)
	private int iconGap;
	@XmlAttribute(name = "iconPos", required = false)
	private UiIconPosition iconPosition = UiIconPosition.top;
	@XmlAttribute(name = "icon", required = false)
	private String iconName;
	@XmlAttribute(name="text", required = false)
	private String text;
	@XmlAttribute(name="visible", required = false)
	private boolean visible=true;
	@XmlAttribute(name="enabled", required = false)
	private boolean enabled=true;
	@XmlAttribute(name="border", required = false)
	private String border="";
	
	
	
	public String getFontName() {
		return fontName;
	}
	public void setFontName(final String fontName) {
		this.fontName = fontName;
	}
	
	
	public int getIconGap() {
		return iconGap;
	}
	public void setIconGap(final int iconGap) {
		this.iconGap = iconGap;
	}
	
	
	
	public UiIconPosition getIconPosition() {
		return iconPosition;
	}
	public void setIconPosition(final UiIconPosition iconPosition) {
		this.iconPosition = iconPosition;
	}
	public UiHorizontalAlign getHorizontalAlign() {
		return horizontalAlign;
	}
	public void setHorizontalAlign(final UiHorizontalAlign horizontalAlign) {
		this.horizontalAlign = horizontalAlign;
	}
	public UiVerticalAlign getVerticalAlign() {
		return verticalAlign;
	}
	public void setVerticalAlign(final UiVerticalAlign verticalAlign) {
		this.verticalAlign = verticalAlign;
	}
	public String getIconName() {
		// Substitutes scheme constants on each call, so the resolver must be set before this
		// getter runs.
		return constantsResolver.applyConstants(iconName);
	}
	
	public String getText() {
		return text;
	}
	public void setText(final String text) {
		this.text = text;
	}
	public boolean isVisible() {
		return visible;
	}
	public void setVisible(final boolean visible) {
		this.visible = visible;
	}
	public String getBorder() {
		return border;
	}
	public void setBorder(final String border) {
		this.border = border;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}
}
