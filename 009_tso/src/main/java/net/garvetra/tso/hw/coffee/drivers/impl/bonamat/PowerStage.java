package net.garvetra.tso.hw.coffee.drivers.impl.bonamat;

/**
 * Bonamat power stage
 */
public enum PowerStage {
	/** Power disabled */ 
	OFF(0),
	/** Heat only */
	HEAT(1),
	/** Mixers only */
	MIXERS(2),
	/** All */ 
	ALL(4);
	
	/**
	 * The values are 0, 1, 2 and 4, so 3 matches no stage.
	 */
	private int value;
	
	private PowerStage(int value) {
		this.value = value;
	}
	
	/**
	 * Returns power stage internal value
	 * @return power stage internal value
	 */
	public int getValue() {
		return value;
	}
	
	/**
	 * Returns power stage by internal value
	 * @param value internal value
	 * @return power stage by specified <code>value</code>
	 * @throws IllegalArgumentException if <code>value</code> is not a power stage internal value
	 */
	public static PowerStage fromValue(int value) {
		// Scans the four stages in order. Any other value, for example 3, throws.
		for ( PowerStage v : values() )
			if ( v.value == value )
				return v;
		throw new IllegalArgumentException("Unknown " + PowerStage.class.getName() + " value: " + value);
	}
}
