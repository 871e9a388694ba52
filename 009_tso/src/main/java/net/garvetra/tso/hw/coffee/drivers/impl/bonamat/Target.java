package net.garvetra.tso.hw.coffee.drivers.impl.bonamat;

/**
 * Bonamat targets
 */
public enum Target {
	/** Screw speed. Contains byte to set as speed immediately. Zero turns off the screw */
	SCREW_SPEED (ValueType.INTEGER, 0, 255), 
	/** Mixer speed in percents. Contains values between 0 and 100 */
	MIXER_SPEED (ValueType.PERCENTS, 0, 100), 
	/** Water elevator speed in percents. Contains values between 0 and 100 */
	WATER_SPEED (ValueType.PERCENTS, 0, 100), 
	/** Mixer state. Contains two-state value to set as current one. */
	@Deprecated MIXER (ValueType.BOOLEAN), 
	/** Screw state. Contains two-state value to set as current one. */
	@Deprecated SCREW (ValueType.BOOLEAN),
	/** Water pump state. Contains two-state value to set as current one. */
	@Deprecated PUMP (ValueType.BOOLEAN);
	
	/** Value type */ 
	public enum ValueType {
		/** Integer values */
		INTEGER,
		/** Percentage values */
		PERCENTS, 
		/** Matching either on or off state */
		BOOLEAN, 
		/** Enumeration values */
		ENUM
	}
	
	private ValueType valueType;
	private int min;
	private int max;
	private Class<? extends Enum<?>> enumClass;
	private Object defaultValue;
	
	/**
	 * Only numeric targets use this constructor. Any other type makes enum initialisation fail.
	 * The default is Integer 0.
	 */
	private Target(ValueType valueType, int min, int max) {
		if ( valueType != ValueType.INTEGER && valueType != ValueType.PERCENTS )
			throw new IllegalArgumentException();
		this.valueType = valueType;
		this.min = min;
		this.max = max;
		this.defaultValue = 0;
	}
	
	/**
	 * Only boolean targets use this constructor. min and max stay 0 and the default is false.
	 */
	private Target(ValueType valueType) {
		if ( valueType != ValueType.BOOLEAN )
			throw new IllegalArgumentException();
		this.valueType = valueType;
		this.defaultValue = false;
	}

	/**
	 * The default is the first constant of enumClass. An enum class with no constants fails here
	 * with an index error.
	 */
	private Target(ValueType valueType, Class<? extends Enum<?>> enumClass) {
		if ( valueType != ValueType.ENUM )
			throw new IllegalArgumentException();
		this.valueType = valueType;
		this.enumClass = enumClass;
		this.defaultValue = enumClass.getEnumConstants()[0];
	}
	
	/**
	 * Returns value type of the target
	 * @return value type of the target
	 */
	public ValueType getValueType() {
		return valueType;
	}
	
	/**
	 * Returns minimal value of the target 
	 * @return minimal value of the target 
	 */
	public int getMin() {
		return min;
	}
	
	/**
	 * Returns maximal value of the target
	 * @return maximal value of the target
	 */
	public int getMax() {
		return max;
	}
	
	/**
	 * If target has <code>ENUM</code> type of value, this method returns its class
	 * @return class of the target if it is an <code>ENUM</code>-type.
	 */
	public Class<? extends Enum<?>> getEnumClass() {
		// Null for every target not built with the enum constructor.
		return enumClass;
	}
	
	/**
	 * Returns default value of that target
	 * @return default value of that target 
	 */
	public Object getDefaultValue() {
		return defaultValue;
	}
	
	/**
	 * Returns whether this is one of the deprecated on/off targets
	 * @return <code>true</code> for MIXER, PUMP and SCREW
	 */
	public boolean isDeprecated() {
		// Matches exactly the three constants marked @Deprecated.
		return this == MIXER || this == PUMP || this == SCREW;
	}
}
