package net.garvetra.tso.core;

/**
 * Receives the raw text of each scanned barcode.
 */
public interface BarcodeSystemPush {
	/**
	 * Вызывается при считывании штрихкода.
	 * @param txt - строка со штрихкодом 
	 */
	public void barcodeRead(String txt);
}
