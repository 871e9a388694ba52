/*
 * Maps a label element: font name, alignments defaulting to center, text, icon, an optional wrap
 * count, a selected flag and a scaled flag that defaults to true. Only getIconName passes its
 * value through the inherited constantsResolver; every other getter returns the attribute as read.
 * XmlComboBox reuses all of these attributes.
 */
package net.garvetra.tso.config.jaxb.ui;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="label")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlLabel extends XmlElement {

	@XmlAttribute(name="font", required=false)
	private String fontName;
	
	@XmlAttribute(name="hAlign", required=false)
	private UiHorizontalAlign horizontalAlign=UiHorizontalAlign.center;
	
	@XmlAttribute(name="vAlign", required=false)
	private UiVerticalAlign verticalAlign=UiVerticalAlign.center;
	
	@XmlAttribute(name="text")
	private String text;
	
	@XmlAttribute(name="icon", required=false)
	private String iconName;

	/**
	 * Stored as an Integer, so null marks an absent attribute, which stays distinct from any
	 * number that is given.
	 */
	@XmlAttribute(name="wrapLines", required=false)
	private Integer wrapLines;

	/**
	 * Only unmarshalling sets selected and scaled, since neither has a setter.
	 */
	@XmlAttribute(name="selected", required=false)
	private boolean selected;

	@XmlAttribute(name="scaled", required=false)
	private boolean scaled=true;

	public String getFontName() {
		return fontName;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	public UiHorizontalAlign getHorizontalAlign() {
		return horizontalAlign;
	}

	public void setHorizontalAlign(UiHorizontalAlign horizontalAlign) {
		this.horizontalAlign = horizontalAlign;
	}

	public UiVerticalAlign getVerticalAlign() {
		return verticalAlign;
	}

	public void setVerticalAlign(UiVerticalAlign verticalAlign) {
		this.verticalAlign = verticalAlign;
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

	/**
	 * @return the iconName
	 */
	public String getIconName() {
		// Needs setConstantsResolver first; a null icon name is passed on to the resolver
		// unchanged.
		return constantsResolver.applyConstants(iconName);
	}

	/**
	 * @param iconName the iconName to set
	 */
	public void setIconName(String iconName) {
		this.iconName = iconName;
	}

	public Integer getWrapLines() {
		return wrapLines;
	}

	public void setWrapLines(Integer wrapLines) {
		this.wrapLines = wrapLines;
	}

	public boolean isSelected() {
		return selected;
	}

	public boolean isScaled() {
		return scaled;
	}

}
