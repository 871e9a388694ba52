package net.garvetra.tso.config.jaxb.main;

/**
 * Constant names are the XML attribute values, so renaming one breaks existing config files.
 */
public enum  BarcodeReaderMode {
	/**
	 * Add scanned codes to basket as items
	 */
	addToBasket, 
	/**
	 * Add scanned codes to special field over sale screen and try to open item details or media in background
	 */
	openItem;
}
