/*
 * Payout device kinds tied to integer codes 1 and 2; fromDbType returns the kind with a matching
 * code or throws IllegalArgumentException.
 */
package net.garvetra.tso.dto;

public enum PayoutDeviceType {
	billValidator(1), hopper(2);
	
	PayoutDeviceType(int dbType) {
		this.dbType = dbType;
	}
	
	private int dbType;
	
	public int getDbType() {
		return dbType;
	}
	
	public static PayoutDeviceType fromDbType(int type) {
		for (PayoutDeviceType t: values())
			if (t.dbType == type)
				return t;
		throw new IllegalArgumentException("Unknown payout device type: " + type);
	}
}
