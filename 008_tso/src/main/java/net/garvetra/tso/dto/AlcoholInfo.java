/*
 * Holds one alcohol item's barcode, EAN, price and volume; the constructor sets each field once,
 * without null checks, and the getters only read them back.
 */
package net.garvetra.tso.dto;

import java.math.BigDecimal;

public class AlcoholInfo {
	private String barcode, ean;
	private BigDecimal price, volume;
	
	public AlcoholInfo(String barcode, String ean, BigDecimal price,
			BigDecimal volume) {
		this.barcode = barcode;
		this.ean = ean;
		this.price = price;
		this.volume = volume;
	}

	public String getBarcode() {
		return barcode;
	}
	
	public String getEan() {
		return ean;
	}
	
	public BigDecimal getPrice() {
		return price;
	}
	
	public BigDecimal getVolume() {
		return volume;
	}
}
