/*
 * Maps a carousel element, adding a required imageHeight and a proportion ratio to the inherited
 * XmlPanel mapping.
 */
package net.garvetra.tso.config.jaxb.ui;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="carousel")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlCarousel extends XmlPanel {
	
	@XmlAttribute(name="imageHeight", required=true)
	private int imageHeight;
	
	/**
	 * This value applies when the proportion attribute is absent.
	 */
	@XmlAttribute(name="proportion", required=false)
	private double proportion=2.55; //width/height
	
	public int getImageHeight() {
		return imageHeight;
	}
	public void setImageHeight(int imageHeight) {
		this.imageHeight = imageHeight;
	}
	public double getProportion() {
		return proportion;
	}
	public void setProportion(double proportion) {
		this.proportion = proportion;
	}
	
}
