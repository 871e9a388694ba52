/*
 * Lists the offer types with their numeric codes and maps a stored code back to its type.
 */
package net.garvetra.tso.dto;

/**
 * Возможные типы предложений.
 *
 */
public enum OfferType {
	normal_offer(1)
	,alcohol_products(2)
	,low_alcohol_products(3)
	,tech_maps(5)
	,services(6)
	,tea(7)
	;
	
	private int code;
	
	private OfferType(int code) {
		this.code = code;
	}
	
	public int getCode() {
		return this.code;
	}
	
	/**
	 * Scans the values in turn; a code with no type, such as 4, raises IllegalArgumentException.
	 */
	public static OfferType fromCode(int code) {
		for (OfferType o: OfferType.values()) {
			if (o.code == code) {
				return o;
			}
		}
		throw new IllegalArgumentException("Unknown DB offer type code: " + code);
	}
	
	/**
	 * Only alcohol_products counts; low_alcohol_products returns false.
	 */
	public boolean isAlcohol() {
		return this == OfferType.alcohol_products;			
	}
}
