/*
 * Binds a label element of the UI scheme through JAXB field access. Text, font name, icon, line
 * wrapping and display flags are mapped to attributes. Field initialisers give the defaults for
 * absent attributes: centred in both directions, scaled, enabled, visible, cached and an empty
 * border. The icon name passes through the inherited constants resolver, while text, font name and
 * border are returned raw.
 */
package net.garvetra.tso.config.jaxb.ui;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="label")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlLabel extends XmlElement {
	@XmlAttribute(name = "font", required = false)
	private String fontName;
	@XmlAttribute(name = "hAlign", required = false)
	protected UiHorizontalAlign horizontalAlign = UiHorizontalAlign.center;
	@XmlAttribute(name = "vAlign", required = false)
	private UiVerticalAlign verticalAlign = UiVerticalAlign.center;
	@XmlAttribute(name="text")
	private String text;
	@XmlAttribute(name="icon", required = false)
	private String iconName;
	/**
	 * Integer rather than int, so a missing wrapLines attribute stays null and callers can tell
	 * "not set" apart from 0.
	 */
	@XmlAttribute(name="wrapLines", required = false)
	private Integer wrapLines;
	/**
	 * Defaults to false when the attribute is absent. Like scaled, it has no setter and is set
	 * only from the XML.
	 */
	@XmlAttribute(name="selected", required = false)
	private boolean selected;
	@XmlAttribute(name="scaled", required = false)
	private boolean scaled=true;
	@XmlAttribute(name="enabled", required = false)
	private boolean enabled = true;
	@XmlAttribute(name="visible", required = false)
	private boolean visible = true;
	@XmlAttribute(name="border", required = false)
	private String border = "";
	@XmlAttribute(name = "cached", required = false)
	private boolean cached=true;	

	public XmlLabel(){
		
	}

	public String getFontName() {
		return fontName;
	}
	public void setFontName(final String fontName) {
		this.fontName = fontName;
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
	public String getText() {
		return text;
	}
	public void setText(final String text) {
		this.text = text;
	}
	public String getIconName() {
		// Resolves constants on every call and needs the resolver set first.
		return constantsResolver.applyConstants(iconName);
	}
	public void setIconName(final String name) {
		iconName = name;
	}
	public Integer getWrapLines() {
		return wrapLines;
	}
	public void setWrapLines(Integer lines) {
		this.wrapLines = lines;
	}
	public boolean isSelected() {
		return selected;
	}
	public boolean isScaled() {
		return scaled;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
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
	public boolean isCached() {
		return cached;
	}
	public void setCached(final boolean cached) {
		this.cached = cached;
	}
	
}
