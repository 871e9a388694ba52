package net.garvetra.tso.hw.coffee.drivers.impl.bonamat;

import java.util.HashMap;

/**
 * Set of macro commands for Bonamat
 */
public class ActionsSet extends HashMap<Target, Object> {
	private Section section;
	private int time = 1000;

	/**
	 * Construct command set for specified <code>section</code> and the specified <code>time</code>
	 * @param section section to perform the command
	 * @param time time to perform the command, milliseconds (clamped to 100..60000)
	 */
	public ActionsSet(Section section, int time) {
		super();
		this.section = section;
		// Clamped to 100..60000 ms. For example, 0 becomes 100 and 90000 becomes 60000.
		this.time = Math.min(60_000, Math.max(100, time));
		// A new set holds a key for every Target, each set to that target's own default.
		for ( Target t : Target.values() )
			put(t, t.getDefaultValue());
	}
	
	/**
	 * Creates no-command set (all targets will have their default values and time will be 100 milliseconds)
	 */
	public ActionsSet() {
		// Uses a null section and time 0, which the clamp raises to 100 ms.
		this(null, 0);
	}
	
	/**
	 * Creates a copy of specified <code>other</code> commands set	
	 * @param other another target set
	 */
	public ActionsSet(ActionsSet other) {
		// Passing the time through the constructor clamps it again, so a time set through setTime
		// outside 100..60000 is clamped in the copy.
		this(other.getSection(), other.getTime());
		// Defaults are filled first, then every entry of other overwrites them.
		putAll(other);
	}

	/**
	 * Returns section we will perform the command
	 * @return section we will perform the command
	 */
	public Section getSection() {
		return section;
	};
	
	/**
	 * Returns command execution time in milliseconds
	 * @return command execution time in milliseconds
	 */
	public int getTime() {
		return time;
	};
	
	/**
	 * Sets time to perform the command
	 * @param time the time to set
	 */
	public void setTime(int time) {
		// Unlike the constructor, this setter applies no clamping.
		this.time = time;
	}
	
	/**
	 * Sets the section we will perform the command
	 * @param section the section to set
	 */
	public void setSection(Section section) {
		this.section = section;
	}
	
	/**
	 * Sets specified <code>target</code> to specified <code>value</code>. Also checks 
	 * if <code>target</code> requires <tt>Boolean</tt> or <tt>Integer</tt> or subclass of <tt>Enum</tt> value
	 * 
	 * @param target target
	 * @param value value to set, or <code>null</code> (stored without type check)
	 * @return self instance
	 * @throws IllegalArgumentException if <code>value</code> is a <code>Boolean</code> or <code>Integer</code> 
	 * 	but <code>target</code> hasn't the same type
	 */
	public ActionsSet set(Target target, Object value) {
		if ( value != null )
			switch (target.getValueType()) {
			case BOOLEAN:
				if ( !(value instanceof Boolean) )
					throw new IllegalArgumentException();
				break;
			case INTEGER:
			// PERCENTS shares the Integer check. The 0..100 range from Target is not enforced
			// here.
			case PERCENTS:
				if ( !(value instanceof Integer) )
					throw new IllegalArgumentException();
				break;
			case ENUM:
				// Requires an exact class match. An enum constant with its own body has a subclass
				// as its class, so it would be rejected.
				if ( target.getEnumClass() != value.getClass() )
					throw new IllegalArgumentException();
			}
		put(target, value);
		return this;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
        // The map entries, the section and the time all feed the hash.
        int result = super.hashCode();
		result = prime * result + ((section == null) ? 0 : section.hashCode());
		result = prime * result + time;
		return result;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		return false;
	}
}
