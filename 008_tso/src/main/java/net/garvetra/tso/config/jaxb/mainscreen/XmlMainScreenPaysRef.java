/*
 * JAXB element pays for a main-screen tile. It adds only the groupId of the pay-provider group it
 * opens to the caption and icon attributes it inherits.
 */
package net.garvetra.tso.config.jaxb.mainscreen;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Tile that opens a group of pay providers.
 */
@XmlRootElement(name = "pays")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlMainScreenPaysRef extends XmlMainScreenItem {

	/**
	 * Optional attribute. It stays null when the element has no groupId.
	 */
	@XmlAttribute(name = "groupId")
	private String groupId;

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
}
