package net.garvetra.tso.hw.coffee.drivers.impl.bonamat;

/**
 * Bonamat sections
 */
public enum Section {
	/** Coffee */
	COFFEE(1),
	/** Left mixer */
	MIXER_LEFT(2),
	/** Right mixer */
	MIXER_RIGHT(3),
	/** Water pump */
	WATER(0);
	
	/**
	 * WATER is declared last but holds 0, so declaration order differs from value order.
	 */
	private int value;
	
	private Section(int value) {
		this.value = value;
	}

	/**
	 * Returns section internal value
	 * @return section internal value
	 */
	public int getValue() {
		return value;
	}
	
	/**
	 * Returns section by internal value
	 * @param value section internal value
	 * @return section by internal value
	 * @throws IllegalArgumentException if <code>value</code> is not a section internal value
	 */
	public static Section fromValue(int value) {
		// Only 0..3 are accepted. Anything else throws.
		for ( Section s : values() )
			if ( s.value == value )
				return s;
		throw new IllegalArgumentException("Incorrect section value: " + value);
	}
}
