/*
 * Pay-in device kinds tied to integer codes; fromDbType maps 1 or 2 back and throws
 * IllegalArgumentException on any other code.
 */
package net.garvetra.tso.dto;

public enum PayInDeviceType {
	billValidator(1), coinAcceptor(2);
	
	PayInDeviceType(int dbType) {
		this.dbType = dbType;
	}
	
	private int dbType;
	
	public int getDbType() {
		return dbType;
	}
	
	public static PayInDeviceType fromDbType(int type) {
		for (PayInDeviceType t: values())
			if (t.dbType == type)
				return t;
		throw new IllegalArgumentException("Unknown pay-in device type: " + type);
	}
}
