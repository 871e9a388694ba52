package net.garvetra.tso.dto;

public enum OfferType {
	
	/**
	 * Обычный товар - нет каких-либо дополнительных правил в оплате или выдаче
	 */
	normal_offer(1),
	
	/**
	 * Алкогольная продукция
	 */
	alcohol_products(2),
	
	/**
	 * Слабоалкогольная продукция
	 */
	low_alcohol_products(3);
	
	/**
	 * code is the database value; fromCode maps it back and throws on any other number.
	 */
	OfferType(int code) {
		this.code = code;
	}
	
	// код для БД
	private int code;
	
	public int getCode() {
		return code;
	}
	
	public static OfferType fromCode(int code) {
		for (OfferType o: values())
			if (o.code == code)
				return o;
		throw new IllegalArgumentException("Unknown DB offer type code: " + code);
	}
	
	/**
	 * Only alcohol_products counts; low_alcohol_products returns false.
	 */
	public boolean isAlcohol() {
		return this == alcohol_products;
	}
}
