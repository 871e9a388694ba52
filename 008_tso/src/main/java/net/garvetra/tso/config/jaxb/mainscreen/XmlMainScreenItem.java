package net.garvetra.tso.config.jaxb.mainscreen;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * One tile of the main screen. caption is a main-screen localization key (or plain text for shop
 * entries), icon an image name of the scheme; both are optional.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class XmlMainScreenItem {

	@XmlAttribute(name = "caption")
	private String caption;

	@XmlAttribute(name = "icon")
	private String icon;

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}
}
