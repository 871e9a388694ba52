/*
 * Binds a progress element with an image name and a reverse flag. With no name given, JAXB maps
 * the attribute names from the field names.
 */
package net.garvetra.tso.config.jaxb.ui;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="progress" )
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlProgressBar extends XmlElement{
	@XmlAttribute
	private String image;
	@XmlAttribute
	private boolean reverse=false;

	public String getImage() {
		return image;
	}

	public void setImage(final String image) {
		this.image = image;
	}

	public boolean isReverse() {
		return reverse;
	}

	public void setReverse(final boolean reverse) {
		this.reverse = reverse;
	}

}
