/*
 * Immutable record of a device's id, OS and mpiVersion strings plus the testOs flag, created only
 * by chaining the nested Builder's setters and calling build().
 */
package com.ixrenor.android.sdk.message;

public class MiuraDeviceInfoMessage {

	public final String deviceId;

	public final String osVersion;

	public final String mpiVersion;

	public final boolean testOs;

	/**
	 * Fields left unset on the Builder arrive here as null strings and a false testOs.
	 */
	private MiuraDeviceInfoMessage(Builder aBuilder) {
		deviceId = aBuilder.theDeviceId;
		osVersion = aBuilder.theOsVersion;
		mpiVersion = aBuilder.theMpiVersion;
		testOs = aBuilder.theTestOs;
	}

	@Override
	public String toString() {
		// Quotes each string, so an empty value shows as '' and an unset one as 'null'.
		return "MiuraDeviceInfoMessage{" +
				"deviceId='" + deviceId + '\'' +
				", osVersion='" + osVersion + '\'' +
				", mpiVersion='" + mpiVersion + '\'' +
				", testOs=" + testOs +
				'}';
	}

	public static class Builder {
		private String theDeviceId;
		private String theOsVersion;
		private String theMpiVersion;
		private boolean theTestOs;

		public Builder deviceId(String aDeviceId) {
			theDeviceId = aDeviceId;
			return this;
		}

		public Builder osVersion(String aOsVersion) {
			theOsVersion = aOsVersion;
			return this;
		}

		public Builder mpiVersion(String aMpiVersion) {
			theMpiVersion = aMpiVersion;
			return this;
		}

		public Builder testOs(boolean aTestOs) {
			theTestOs = aTestOs;
			return this;
		}

		public MiuraDeviceInfoMessage build() {
			return new MiuraDeviceInfoMessage(Builder.this);
		}
	}
}
