/*
 * JAXB element shop for a main-screen tile that opens a category. Its categoryId, shortName and
 * color are optional attributes that stay null when absent, and caption and icon are inherited.
 */
package net.garvetra.tso.config.jaxb.mainscreen;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Tile that opens a shop category; shortName and color draw the tile when it has no icon.
 */
@XmlRootElement(name = "shop")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlMainScreenShopRef extends XmlMainScreenItem {

	@XmlAttribute(name = "categoryId")
	private String categoryId;

	@XmlAttribute(name = "shortName")
	private String shortName;

	/**
	 * Kept as the raw attribute text; this class does not parse it into a color.
	 */
	@XmlAttribute(name = "color")
	private String color;

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}
}
