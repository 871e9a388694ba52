package net.garvetra.tso.config.jaxb.main;

/**
 * Constant names are the XML values of the account mode attribute; kiosk also switches the default
 * screen keyboard on.
 */
public enum XmlRunMode {
	/**
	 * Touch screen kiosk mode.
	 */
	kiosk,

	/**
	 * Keyboard and barcode cashier mode.
	 */
	cashier

}
