package net.garvetra.tso.dto;

/**
 * Declared order differs from the codes (4, 3, 0, 1, 2), so ordinal() never matches the code; use
 * getCode and fromCode.
 */
public enum VendingCellStatus {

	/**
	 * Нет продукта - в автомате нет продукта из ячейки с таким id, либо закончилась продукция.
	 */
	MALFUNCTION(4),
	
	/**
	 * Товар отсутствует - установлен в ячейку, но не загружен для продажи по какой-либо причине, например, объем с кратностью два или более в ячейке, а оставшийся продукт не продаваемый, если размер продукта позволить извлечь его вручную из ячейки. 
	 */
	BLOCKED(3),
	
	/**
	 * Ячейка пуста.
	 */
	EMPTY(0),
	
	/**
	 * Ячейка непуста. Продукт доступен к покупке.
	 */
	NON_EMPTY(1),
	
	/**
	 * Продукт лежит в выдающей ячейке и, если не будет забран клиентом, автомат не позволит попытаться выбросить следующий продукт из этой или другой ячейки.
	 */
	MAX_ITEMS(2);
	
	VendingCellStatus(int code) {
		this.code = code;
	}
	
	private int code;
	
	public int getCode() {
		return code;
	}
	
	public static VendingCellStatus fromCode(int code) {
		for (VendingCellStatus s: values())
			if (s.code == code)
				return s;
		throw new IllegalArgumentException("Unknown vending cell status code: " + code);
	}
}
