/*
 * Binds a banner XML element to a plain JAXB bean through field access. Each field is mapped by
 * its own name, so the child elements are header, subHeader, mediaUrl, buttonText, sliderTimeOut
 * and isMediaVideo.
 */
package net.garvetra.tso.config.jaxb.main;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Баннер
 */
@XmlRootElement(name = "banner")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlLibertyBanner {

	@XmlElement(required = true)
	private String header;

	@XmlElement(required = false)
	private String subHeader;

	@XmlElement(required = false)
	private String mediaUrl;

	@XmlElement(required = true)
	private String buttonText;

	/**
	 * The initializer is kept when the element is absent, because JAXB creates the object with the
	 * no-arg constructor before it fills fields. A missing sliderTimeOut therefore reads back as
	 * 10.
	 */
	@XmlElement(required = true)
	private int sliderTimeOut = 10;
	
	/**
	 * The XML element is named isMediaVideo, after the field, not mediaVideo as the getter and
	 * setter pair would suggest. When absent it stays false.
	 */
	@XmlElement(required = true)
	private boolean isMediaVideo = false;

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public String getSubHeader() {
		return subHeader;
	}

	public void setSubHeader(String subHeader) {
		this.subHeader = subHeader;
	}

	public String getMediaUrl() {
		return mediaUrl;
	}

	public void setMediaUrl(String mediaUrl) {
		this.mediaUrl = mediaUrl;
	}

	public String getButtonText() {
		return buttonText;
	}

	public void setButtonText(String buttonText) {
		this.buttonText = buttonText;
	}

	public int getSliderTimeOut() {
		return sliderTimeOut;
	}

	public void setSliderTimeOut(int sliderTimeOut) {
		this.sliderTimeOut = sliderTimeOut;
	}

	public boolean isMediaVideo() {
		return isMediaVideo;
	}

	public void setMediaVideo(boolean isMediaVideo) {
		this.isMediaVideo = isMediaVideo;
	}
}
