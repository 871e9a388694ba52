/*
 * Account section, bound by JAXB from the attributes and one child element of an account element:
 * run mode, service password and user interface options. Absent optional attributes keep their
 * field initializers, so basketScenario defaults to false and barcodeReaderMode to addToBasket.
 */
package net.garvetra.tso.config.jaxb.main;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "account")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlAccount {

	@XmlAttribute(name = "mode", required = true)
	private XmlRunMode mode;

	@XmlAttribute(name = "basketScenario")
	private boolean basketScenario = false;

	@XmlElement(name = "servicePassword")
	private String servicePassword;

	@XmlAttribute(name = "autoShift", required = false)
	private boolean autoShift;

	/**
	 * Boxed so an absent attribute can be told apart from an explicit false.
	 */
	@XmlAttribute(name = "screenKeyboard")
	private Boolean screenKeyboard;

	@XmlAttribute(name = "barcodeReaderMode", required = false)
	private BarcodeReaderMode barcodeReaderMode = BarcodeReaderMode.addToBasket;

	public XmlRunMode getMode() {
		return mode;
	}

	public void setMode(XmlRunMode mode) {
		this.mode = mode;
	}

	public boolean isBasketScenario() {
		return basketScenario;
	}

	public void setBasketScenario(boolean basketScenario) {
		this.basketScenario = basketScenario;
	}

	public String getServicePassword() {
		return servicePassword;
	}

	public void setServicePassword(String servicePassword) {
		this.servicePassword = servicePassword;
	}

	public boolean isAutoShift() {
		return autoShift;
	}

	public void setAutoShift(boolean autoShift) {
		this.autoShift = autoShift;
	}
	
	public BarcodeReaderMode  getBarcodeReaderMode() {
		return barcodeReaderMode;
	}

	public void setBarcodeReaderMode(BarcodeReaderMode barcodeReaderMode) {
		this.barcodeReaderMode = barcodeReaderMode;
	}

	/**
	 * An explicit attribute wins; otherwise the keyboard is on only in kiosk mode. Example: no
	 * attribute with mode cashier gives false, and screenKeyboard=false with mode kiosk also gives
	 * false.
	 */
	public boolean isScreenKeyboard() {
		return screenKeyboard != null ? screenKeyboard : mode == XmlRunMode.kiosk;
	}

	public void setScreenKeyboard(boolean screenKeyboard) {
		this.screenKeyboard = screenKeyboard;
	}
}
